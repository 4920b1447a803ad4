package com.torvoza.android.base.ui;

import android.os.Bundle;

import com.torvoza.android.list.ListBinderEntity;

import info.fastpace.utils.Factory;

import java.io.Serializable;

/**
 * FragmentBase for an entity. It keeps the public no-argument constructor, so the fragment
 * manager can recreate it and MenuActivity can instantiate it by class name.
 */
public class EntityFragment<E> extends FragmentBase<E> {

	/**
	 * Like EntityActivity: without a binder factory the entity is shown as a plain list.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Binder<E> createBinder() {
		Binder<E> binder = super.createBinder();
		return binder == null ? (Binder<E>) new ListBinderEntity() : binder;
	}

	public static <E extends Serializable, F extends Factory<? extends Binder<? extends E>>> EntityFragment<E> newInstance(
			E entity, F factory) {
		final EntityFragment<E> f = new EntityFragment<E>();
		Bundle args = new Bundle();
		serialize(args, entity, factory);
		f.setArguments(args);
		return f;
	}
}
