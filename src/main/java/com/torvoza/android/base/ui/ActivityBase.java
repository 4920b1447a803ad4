package com.torvoza.android.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import info.fastpace.utils.Factory;

import java.io.Serializable;

/**
 * Activity counterpart of FragmentBase: the entity and the binder are built from the intent, the
 * binder supplies the layout and receives the lifecycle and menu callbacks. Without a binder the
 * subclass builds its own UI.
 */
public class ActivityBase<E> extends ActivityBase0 {

	private E entity;
	private Binder<E> binder;

	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		super.onCreateSpecific(savedInstanceState);
		entity = createEntity();
		binder = createBinder();
		if (binder != null) {
			View contentView = null;
			int contentViewLayoutId = binder.getContentViewLayoutId();
			// A layout id of 0 means the binder has no layout, and bind receives a null view.
			if (contentViewLayoutId != 0) {
				setContentView(contentViewLayoutId);
				contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			}
			binder.bind(entity, this, contentView);
		}
	}

	public Binder<E> getBinder() {
		return binder;
	}

	/**
	 * By default builds the binder from the factory in the intent extras, or returns null when
	 * there is none.
	 */
	protected Binder<E> createBinder() {
		Factory<? extends Binder<E>> factory = FragmentBase.deserializeBinderFactory(getIntent().getExtras());
		return factory == null ? null : factory.create();
	}

	/**
	 * By default reads the entity from the intent extras.
	 */
	protected E createEntity() {
		return FragmentBase.deserializeEntity(getIntent().getExtras());
	}

	/**
	 * The binder's current entity, which setEntity may have replaced; without a binder, the entity
	 * created at start.
	 */
	public E getEntity() {
		return binder == null ? entity : binder.getEntity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (binder != null) {
			binder.onCreateOptionsMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (binder != null) {
			binder.onPrepareOptionsMenu(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (binder != null && binder.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		return binder == null ? super.onSearchRequested() : binder.onSearchRequested();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (binder != null) {
			binder.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (binder != null) {
			binder.unbind();
		}
		super.onDestroy();
	}

	/**
	 * Carries the entity and the binder factory in its extras, under the keys FragmentBase uses
	 * for its arguments. A null entity or factory is left out.
	 */
	public static class Intent<E extends Serializable> extends android.content.Intent {

		protected Intent(android.content.Intent intent) {
			super(intent);
		}

		public Intent(Context packageContext, Factory<? extends Binder<? extends E>> binderFactory, E entity,
				Class<?> cls) {
			super(packageContext, cls);
			Bundle extras = new Bundle();
			FragmentBase.serialize(extras, entity, binderFactory);
			putExtras(extras);
		}

		public E getEntity() {
			return FragmentBase.deserializeEntity(getExtras());
		}
	}
}
