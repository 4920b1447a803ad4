/*
 * Wraps a List and forwards each index-based List operation straight to it, while the Collection
 * operations come from CollectionDecorator. Subclasses can override single methods to change
 * behaviour, and the rest pass through.
 */
package com.torvoza.android.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListDecorator<E>
	extends CollectionDecorator<E>
	implements List<E> {


	public ListDecorator(List<E> inner) {
		super(inner);
	}
	
	
	/**
	 * The constructor accepts only a List, so the stored inner collection can be cast back to List
	 * here.
	 */
	@Override
	protected List<E> getInner() {
		return (List<E>)super.getInner();
	}


	@Override
	public void add(int location, E object) {
		getInner().add(location, object);
	}


	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		return getInner().addAll(location, collection);
	}


	@Override
	public E get(int location) {
		return getInner().get(location);
	}


	@Override
	public int indexOf(Object object) {
		return getInner().indexOf(object);
	}


	@Override
	public int lastIndexOf(Object object) {
		return getInner().lastIndexOf(object);
	}


	@Override
	public ListIterator<E> listIterator() {
		return getInner().listIterator();
	}


	@Override
	public ListIterator<E> listIterator(int location) {
		return getInner().listIterator(location);
	}


	@Override
	public E remove(int location) {
		return getInner().remove(location);
	}


	@Override
	public E set(int location, E object) {
		return getInner().set(location, object);
	}


	/**
	 * The returned view and the iterators come from the inner list directly, so edits made through
	 * them skip any overrides in this decorator.
	 */
	@Override
	public List<E> subList(int start, int end) {
		return getInner().subList(start, end);
	}
}
