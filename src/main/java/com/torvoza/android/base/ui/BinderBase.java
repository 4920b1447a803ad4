package com.torvoza.android.base.ui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.torvoza.android.Application;

/**
 * Keeps the entity, activity and main view handed to bind. Every callback is a no-op, so
 * subclasses override only what they need.
 */
public class BinderBase<T> implements Binder<T> {

	private T entity;
	private ActivityBase0 activity;
	private View mainView;

	@Override
	public int getContentViewLayoutId() {
		return 0;
	}

	@Override
	public void bind(T entity, ActivityBase0 activity, View mainView) {
		this.entity = entity;
		this.activity = activity;
		this.mainView = mainView;
	}

	/**
	 * Subclasses release their views and listeners here. The entity, activity and main view stay
	 * set, so rebind can bind again and callers may still read the entity after unbind.
	 */
	@Override
	public void unbind() {
	}

	@Override
	public void rebind() {
		unbind();
		bind(entity, activity, mainView);
	}

	/**
	 * Runs refreshImpl on the UI thread, inline when already on it.
	 */
	@Override
	public void refresh() {
		Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshImpl();
			}
		});
	}

	/**
	 * Reloads the data; by default there is nothing to fetch, so the reload ends at once.
	 */
	protected void refreshImpl() {
		postRefresh();
	}

	/**
	 * Runs once the reload is done. By default it rebinds so the views show the new data.
	 */
	protected void postRefresh() {
		rebind();
	}

	/**
	 * Runs notifyChangedImpl on the UI thread, inline when already on it.
	 */
	@Override
	public void notifyChanged() {
		Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyChangedImpl();
			}
		});
	}

	protected void notifyChangedImpl() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public T getEntity() {
		return entity;
	}

	/**
	 * Replaces the entity only; call rebind or refresh the menu to show it.
	 */
	public void setEntity(T entity) {
		this.entity = entity;
	}

	public ActivityBase0 getActivity() {
		return activity;
	}

	public View getMainView() {
		return mainView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
