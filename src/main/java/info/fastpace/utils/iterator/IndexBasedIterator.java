/*
 * Each hasNext() reads list.size() again, so elements appended while iterating are still reached;
 * no other change to the list is checked.
 */
package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list by index, reading its size again on every step.
 */
public class IndexBasedIterator<T> implements Iterator<T> {

	private final List<? extends T> list;
	/**
	 * Position of the next element to return, starting at 0.
	 */
	private int index;

	public IndexBasedIterator(List<? extends T> list) {
		this.list = list;
	}

	@Override
	public boolean hasNext() {
		return index < list.size();
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return list.get(index++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
