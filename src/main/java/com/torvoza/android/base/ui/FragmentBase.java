/*
 * A generic fragment whose screen comes from a Binder rebuilt from its arguments. newInstance
 * serializes an entity and a binder factory into the argument bundle, and onCreateView reads both
 * back, asks the factory for a binder, inflates that binder's layout and binds entity, activity
 * and view to it. The binder is kept in a field that the lifecycle and options-menu callbacks
 * forward to, each checking it for null first. markForDetach sets a one-shot flag that makes the
 * next onCreateView return no view.
 */
package com.torvoza.android.base.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import info.fastpace.utils.Factory;

import java.io.Serializable;

public class FragmentBase<T> extends FragmentBase0 {

    private static final String ENTITY = "Entity";
    private static final String FACTORY = "Factory";
    
    /**
     * Replaced on each onCreateView; stays null when the arguments hold no factory or the factory
     * yields null, and then menus and resume handling do nothing.
     */
    private Binder<T> binder;
    /**
     * Declared here, so it hides the inherited field of the same name; markForDetach and
     * onCreateView in this class both use this one.
     */
    private boolean detached = false;

    public Binder<T> getBinder() {
        return binder;
    }

    @Override
    public void markForDetach() {
        detached=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A marked fragment returns a null view once and then creates normally on the next call; a
        // binder from an earlier creation stays in the field.
        if (detached) {
            detached=false;
            return null;
        }

        // Entity and factory both come from the argument bundle, so a fragment without arguments
        // gets a null entity and no binder.
        T entity = createEntity();
        binder = createBinder();
        if (binder == null) {
            return null;
        }
        View ret = null;
        int contentViewLayoutId = binder.getContentViewLayoutId();
        // A layout id of 0 means no layout, and bind then receives a null view.
        if (contentViewLayoutId != 0) {
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            ret = inflater.inflate(contentViewLayoutId, container, false);
        }
        binder.bind(entity, getActivityBase(), ret);
        // The options menu is enabled only once a binder exists, so the menu callbacks normally
        // find it set.
        setHasOptionsMenu(true);
        return ret;
    }
    
    @Override
    public void onDestroyView() {
        // The binder is released before the superclass call, but the field is kept until the next
        // onCreateView replaces it.
        if (binder != null) {
            binder.unbind();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fragments outside a tab reset the action bar to standard navigation; a subclass returns
        // true from isInTab to leave the navigation mode alone.
        if(!isInTab()){
            getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    protected boolean isInTab() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Binder<T> binder = getBinder();
        if( null!= binder ){
            binder.onResume();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            // getActivity returns null while the fragment is not attached, and no action mode can
            // be started then.
            if(null!=getActivity()) {
                // Starting and immediately finishing an action mode closes any action mode still open
                final ActionMode actionMode = getActivity().startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }
                });
                // onCreateActionMode above returns true, so a mode is started here and can be
                // finished at once.
                actionMode.finish();
            }
        } else {
            // When shown again the binder is notified of changes, refreshed only if the pending
            // Result is Refresh, then resumed as in onResume.
            if(binder!=null) {
                binder.notifyChanged();

                Result done = Result.getAndReset();
                if (done == Result.Refresh) {
                    binder.refresh();
                }

                if(!isInTab()){
                    getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
    
                if(null!= binder ){
                    binder.onResume();
                }
            }
        }
    }

    private ActivityBase0 getActivityBase() {
        // The cast is unchecked, so the host activity must be an ActivityBase0.
        return (ActivityBase0) getActivity();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if( null!= binder ){
            binder.onPrepareOptionsMenu(menu);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if( null!= binder ){
            binder.onCreateOptionsMenu(menu);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no binder the item counts as not handled.
        return null==binder ? false : binder.onOptionsItemSelected(item);
    }

    protected Binder<T> createBinder() {
        // Subclasses can override this to build a binder without a serialized factory.
        Factory<? extends Binder<T>> factory = deserializeBinderFactory(getArguments());
        return factory == null ? null : factory.create();
    }
    
    protected T createEntity() {
        return deserializeEntity(getArguments());
    }

    protected T getEntity() {
        // Read through the binder, so this is null before onCreateView has created one.
        return binder == null ? null : binder.getEntity();
    }

    public static <E extends Serializable> FragmentBase<E> newInstance( E entity ) {
        // With no factory, createBinder returns null and the fragment shows no view.
        return newInstance(entity, null);
    }
    
    public static <E extends Serializable, F extends Factory<? extends Binder<? extends E>>> FragmentBase<E> newInstance(
                    E entity, F factory) {
        // Storing both values in the arguments lets the framework recreate the fragment with them.
        final FragmentBase<E> f = new FragmentBase<E>();
        Bundle args = new Bundle();
        serialize(args, entity, factory);
        f.setArguments(args);
        return f;
    }

    public static <E> E deserializeEntity(Bundle savedInstanceState) {
        // The cast is unchecked; the caller's type parameter decides the result type.
        return savedInstanceState == null ? null : (E) savedInstanceState.getSerializable(ENTITY);
    }

    public static <E> Factory<? extends Binder<E>> deserializeBinderFactory(Bundle savedInstanceState) {
        return savedInstanceState == null ? null : (Factory<? extends Binder<E>>) savedInstanceState
                        .getSerializable(FACTORY);
    }

    public static <E extends Serializable, F extends Factory<? extends Binder<? extends E>>> void serialize(
                    Bundle outState, E entity, F factory) {
        // Null values are not written, so their keys stay absent and the deserialize methods
        // return null for them.
        if (entity != null) {
            outState.putSerializable(ENTITY, entity);
        }
        if (factory != null) {
            // At runtime the factory object must implement Serializable, as GridBinderFactory
            // does, or this cast throws ClassCastException.
            outState.putSerializable(FACTORY, (Serializable) factory);
        }
    }
}
