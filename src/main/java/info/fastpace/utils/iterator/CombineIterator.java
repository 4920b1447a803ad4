/*
 * Turns runs of neighbouring source elements into single results. next() starts a run with the
 * held-over element or a fresh one, adds elements while the comparator calls them equal to that
 * first, and holds the first unequal one in pending for the following call. Equal elements split
 * by another end up in separate runs.
 */
package info.fastpace.utils.iterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Groups neighbouring source elements that compare equal to the first of their group and gives
 * one combined element per group.
 */
public abstract class CombineIterator<S, T> implements Iterator<S> {

	private final Iterator<? extends T> source;
	private Comparator<T> comparator;
	private T pending;
	/**
	 * Kept apart from pending so that a null element can still be held over.
	 */
	private boolean hasPending;

	public CombineIterator(Iterator<? extends T> source) {
		this.source = source;
	}

	protected abstract Comparator<T> createComparator();

	protected abstract S combine(List<T> batch);

	@Override
	public boolean hasNext() {
		return hasPending || (source != null && source.hasNext());
	}

	@Override
	public S next() {
		if (!hasNext()) throw new NoSuchElementException();
		if (comparator == null) comparator = createComparator();
		List<T> batch = new ArrayList<T>();
		T first = hasPending ? pending : source.next();
		pending = null;
		hasPending = false;
		batch.add(first);
		while (source.hasNext()) {
			T element = source.next();
			if (comparator.compare(first, element) == 0) {
				batch.add(element);
			} else {
				pending = element;
				hasPending = true;
				break;
			}
		}
		return combine(batch);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
