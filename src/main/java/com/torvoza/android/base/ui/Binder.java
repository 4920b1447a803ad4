package com.torvoza.android.base.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Screen controller for one entity. FragmentBase and ActivityBase supply the layout it asks for,
 * bind it, and pass on the lifecycle and menu callbacks.
 */
public interface Binder<T> {

	/**
	 * 0 means the binder has no layout of its own; bind then receives a null view.
	 */
	public int getContentViewLayoutId();

	public void bind(T entity, ActivityBase0 activity, View mainView);

	public void unbind();

	/**
	 * Binds again with the same entity, activity and view.
	 */
	public void rebind();

	/**
	 * Reloads the data and rebinds. May be called from any thread.
	 */
	public void refresh();

	/**
	 * The data changed in place; the views are updated without a reload. May be called from any
	 * thread.
	 */
	public void notifyChanged();

	public void onResume();

	public T getEntity();

	public void onCreateOptionsMenu(Menu menu);

	public void onPrepareOptionsMenu(Menu menu);

	public boolean onOptionsItemSelected(MenuItem item);

	public boolean onSearchRequested();
}
