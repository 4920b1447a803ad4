/*
 * hasNext() reads ahead until an accepted element turns up and holds it in next, with hasNext as
 * its flag. next() hands it over and clears both, so isAccepted() tests each element once.
 */
package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of the source that are accepted, in order.
 */
public abstract class FilterIterator<T> implements Iterator<T> {

	private final Iterator<? extends T> source;
	private T next;
	private boolean hasNext;

	public FilterIterator(Iterator<? extends T> source) {
		this.source = source;
	}

	protected abstract boolean isAccepted(T element);

	@Override
	public boolean hasNext() {
		// A null source counts as empty.
		while (!hasNext && source != null && source.hasNext()) {
			T element = source.next();
			if (isAccepted(element)) {
				next = element;
				hasNext = true;
			}
		}
		return hasNext;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		T element = next;
		next = null;
		hasNext = false;
		return element;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
