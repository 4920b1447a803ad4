package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The successive results of prefetch() up to the first null. Each result is fetched one step
 * ahead, when hasNext() needs it; calls to prefetch() never overlap.
 */
public abstract class PrefetchIterator<T> implements Iterator<T> {

	private T next;
	private boolean finished;

	/**
	 * @return the next element, or null when there are no more
	 */
	protected abstract T prefetch();

	@Override
	public boolean hasNext() {
		if (next == null && !finished) {
			next = prefetch();
			if (next == null) finished = true;
		}
		return next != null;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		T element = next;
		next = null;
		return element;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
