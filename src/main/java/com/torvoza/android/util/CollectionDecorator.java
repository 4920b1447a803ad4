/*
 * Implements Collection by delegating its operations to the collection from getInner(), so a
 * subclass can override single methods and let the rest pass through.
 */
package com.torvoza.android.util;

import info.fastpace.utils.Decorator;

import java.util.Collection;
import java.util.Iterator;

public class CollectionDecorator<E> extends Decorator<Collection<E>> implements Collection<E> {


	public CollectionDecorator(Collection<E> inner) {
		super(inner);
	}

	@Override
	public boolean add(E object) {
		return getInner().add(object);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		return getInner().addAll(collection);
	}

	@Override
	public void clear() {
		getInner().clear();
	}

	@Override
	public boolean contains(Object object) {
		return getInner().contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return getInner().containsAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return getInner().isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		// The iterator is the inner collection's own, so removals through it change the inner
		// collection directly and bypass any overridden remove.
		return getInner().iterator();
	}

	@Override
	public boolean remove(Object object) {
		return getInner().remove(object);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return getInner().removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return getInner().retainAll(collection);
	}

	@Override
	public int size() {
		return getInner().size();
	}

	@Override
	public Object[] toArray() {
		// The returned arrays come from the inner collection, so their order and their handling of
		// a too-small array follow that collection.
		return getInner().toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return getInner().toArray(array);
	}

}
