package com.torvoza.android.base.ui;

import android.content.Context;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.list.ListBinderEntity;

import info.fastpace.utils.Factory;

/**
 * Shows one entity through its binder. It is the activity counterpart of EntityFragment and can
 * be started for any entity; without a binder factory the entity is shown as a plain list.
 */
public class EntityActivity<E extends Entity> extends ActivityBase<E> {

	@Override
	protected Binder<E> createBinder() {
		Binder<E> binder = super.createBinder();
		return binder == null ? new ListBinderEntity<E, Entity>() : binder;
	}

	public static class Intent<E extends Entity> extends ActivityBase.Intent<E> {

		protected Intent(android.content.Intent intent) {
			super(intent);
		}

		public Intent(Context packageContext, E entity) {
			this(packageContext, null, entity);
		}

		public Intent(Context packageContext, Factory<? extends Binder<? extends E>> binderFactory, E entity) {
			this(packageContext, binderFactory, entity, EntityActivity.class);
		}

		public Intent(Context packageContext, Factory<? extends Binder<? extends E>> binderFactory, E entity,
				Class<?> cls) {
			super(packageContext, binderFactory, entity, cls);
		}
	}
}
