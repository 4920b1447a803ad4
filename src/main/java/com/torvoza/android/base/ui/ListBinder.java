/*
 * Adds two status displays to the list binder, both driven by listeners on the original data list.
 * One is a loading indicator: a main view while the list view is empty, and a footer once the list
 * is scrolled to its end while still loading. The other is an empty-folder text that switches
 * between an empty-content and a no-connection message. bind finds the views and registers both
 * listeners, which post their updates to the UI thread, and unbind removes the listeners it
 * recorded. onResume refreshes when connectivity returns after the no-connection message was
 * shown.
 */
package com.torvoza.android.base.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.Application;
import com.torvoza.android.login.functionality.ConnectionUtils;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.iterator.DataList;

import java.util.ArrayList;
import java.util.Collection;

public class ListBinder<T extends Entity, E> extends ListBinderBase<T, E> implements AbsListView.OnScrollListener {

    /**
     * Every listener added to the original data list is recorded here so unbind can remove it; the
     * removal is skipped when that list is null.
     */
    private Collection<CollectionListener<E>> listenersToClear = new ArrayList<CollectionListener<E>>();
    private View loadingMain;
    private View loadingFooter;
    /**
     * True only while the no-connection message is chosen; onResume uses it to refresh once the
     * network is back.
     */
    private boolean isInNoConnectionMode = false;

    @Override
    public void bind(T entity, ActivityBase0 activity, View mainView) {
        super.bind(entity, activity, mainView);
        // loading_main is searched in the view passed in and loading_footer through getMainView;
        // the footer setup is skipped unless both are found.
        loadingMain = mainView.findViewById(R.id.loading_main);
        loadingFooter = getMainView().findViewById(R.id.loading_footer);
        
        // These run after the views are found, since resetLoading reads them.
        registerEmptyFolderView();
        registerLoadingFooter();
    }

    @Override
    public void unbind() {
        if (getListBinderAdapter().getDataListOrig() != null) {
            for (CollectionListener<E> l : listenersToClear) {
                getListBinderAdapter().getDataListOrig().removeCollectionListener(l);
            }
            listenersToClear.clear();
        }
        super.unbind();
    }

    protected boolean doneLoading() {
        // A list that is not a DataList counts as fully loaded, which hides the footer and the
        // main indicator.
        if (getListBinderAdapter().getDataListOrig() instanceof DataList<?>) {
            DataList<E> list = (DataList<E>) getListBinderAdapter().getDataListOrig();
            return list.doneLoading();
        }
        return true;
    }

    protected void registerLoadingFooter() {
        // Without both loading views neither the scroll listener nor the data listener is
        // installed, so onScroll and resetLoading never touch a null view.
        if (loadingFooter != null && loadingMain != null) {

            loadingFooter.setVisibility(View.GONE);
            getListBinderAdapter().getListView().setOnScrollListener(this);

            CollectionListener<E> l = new CollectionListener<E>() {

                public void pre(CollectionEvent<E> event) {
                }

                public void post(CollectionEvent<E> event) {
                    // The visibility change is handed to the UI thread rather than made inside the
                    // listener.
                    Application.runOnUiThread(new Runnable() {

                        public void run() {
                            resetLoading();
                        }
                    });
                }
            };
            getListBinderAdapter().getDataListOrig().addCollectionListener(l);
            listenersToClear.add(l);
            // Sets the starting state before any list change arrives.
            resetLoading();

        }
    }

    protected void resetLoading() {
        // The main indicator shows while the list view has no rows, but a finished load hides both
        // indicators even when the list is empty.
        loadingMain.setVisibility(getListBinderAdapter().getListView().getCount() == 0 ? View.VISIBLE : View.GONE);
        if (doneLoading()) {
            loadingFooter.setVisibility(View.GONE);
            loadingMain.setVisibility(View.GONE);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 items and 10 visible from position 10, 10 + 10 >= 20 means the end is
        // reached, so the footer shows unless loading is done or the main indicator is visible.
        if (!(firstVisibleItem + visibleItemCount >= totalItemCount) || doneLoading() || loadingMain.getVisibility() == View.VISIBLE) {
            loadingFooter.setVisibility(View.GONE);
        } else {
            loadingFooter.setVisibility(View.VISIBLE);
        }
    }
    
    
    private void registerEmptyFolderView(){
        final CollectionListener<E> l = new CollectionListener<E>(){

            public void pre(CollectionEvent<E> event) {
            }

            public void post(CollectionEvent<E> event) {
                // As soon as the list holds any item, this listener removes itself and posts one
                // update.
                if(getListBinderAdapter().getDataListOrig().size() > 0){
                    getListBinderAdapter().getDataListOrig().removeCollectionListener(this);
                    Application.runOnUiThread(new Runnable() {
                        public void run() {
                            resetNoDataContentView();
                        }
                    });
                }
                
                // A finished load also posts an update, so an empty result gets its message; when
                // both conditions hold, two updates are posted.
                if(doneLoading()){
                    Application.runOnUiThread(new Runnable() {
                        public void run() {
                            resetNoDataContentView();
                        }
                    });
                }
            }
        };
        
        getListBinderAdapter().getDataListOrig().addCollectionListener(l);
        listenersToClear.add(l);
        
        // Sets the message for the data already present before any change event.
        resetNoDataContentView();
    }
    

    private final void resetNoDataContentView() {
	// Invalidated on every call, so the options menu is prepared again against the new state.
	getActivity().invalidateOptionsMenu();

	// Empty here means no items and loading done, so a list still loading hides both messages;
	// with no data, a working connection picks the empty-folder text, otherwise the no-connection
	// text.
	if (!isDataListOrigEmpty())
	{
	    hideNowConnectivityMessage();

	    hideEmptyContentMessage();
	    isInNoConnectionMode = false;
	}
	else if (ConnectionUtils.isInetAvailable())
	{
	    hideNowConnectivityMessage();
	    showEmptyContentMessage();
	    isInNoConnectionMode = false;
	}
	else
	{
	    hideEmptyContentMessage();
	    showNowConnectivityMessage();
	    isInNoConnectionMode = true;
	}
    }
    
    protected void showNowConnectivityMessage(){
        // All four show and hide helpers use the single empty_folder_text view, so showing one
        // message replaces the other; a layout without that view makes them do nothing.
        TextView tv = (TextView)getMainView().findViewById(R.id.empty_folder_text);
        if(null!=tv){
            tv.setVisibility(View.VISIBLE);
            tv.setText(com.torvoza.android.R.id.text);
        }
    }
    
    protected void hideNowConnectivityMessage(){
        TextView tv = (TextView)getMainView().findViewById(R.id.empty_folder_text);
        if(null!=tv){
            tv.setVisibility(View.GONE);
        }
    }
    
    protected void showEmptyContentMessage(){
        TextView tv = (TextView)getMainView().findViewById(R.id.empty_folder_text);
        if(null!=tv){
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.empty_folder);
        }
    }
    
    protected void hideEmptyContentMessage(){
        TextView tv = (TextView)getMainView().findViewById(R.id.empty_folder_text);
        if(null!=tv){
            tv.setVisibility(View.GONE);
        }
    }
    
    private boolean isDataListOrigEmpty(){
        return (getListBinderAdapter().getDataListOrig().isEmpty() && doneLoading());
    }

    @Override
    public void onResume() {

        // The flag is cleared before refresh, so a later resume refreshes again only if
        // resetNoDataContentView sets it again.
        if (ConnectionUtils.isInetAvailable() && isInNoConnectionMode )
        {
            isInNoConnectionMode = false;
            refresh();
        }
    
        super.onResume();
        
    }
    
}
