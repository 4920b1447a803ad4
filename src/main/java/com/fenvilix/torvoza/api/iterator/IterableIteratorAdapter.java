/*
 * Wraps an iterator so it can be used where an Iterable is expected, such as a for-each loop.
 */
package com.fenvilix.torvoza.api.iterator;

import info.fastpace.utils.Decorator;

import java.util.Iterator;

/**
 * Simple adapter/decorator from an iterator to an iterable
 */
public class IterableIteratorAdapter<T> extends Decorator<Iterator<T>> implements Iterable<T> {
	public IterableIteratorAdapter(Iterator<T> iter) {
		super(iter);
	}
	
	public static <T> IterableIteratorAdapter<T> create(Iterator<T> iter) {
		return new IterableIteratorAdapter<T>(iter);
	}
	
	@Override
	public Iterator<T> iterator() {
		// Each call returns the same wrapped iterator rather than a fresh one, so the elements can
		// be walked only once.
		return getInner();
	}
}
