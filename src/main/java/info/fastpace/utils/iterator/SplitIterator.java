package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Replaces each source element, in order, by the elements split() gives for it. A null or empty
 * split drops the element.
 */
public abstract class SplitIterator<S, T> implements Iterator<T> {

	private final Iterator<? extends S> source;
	private Iterator<T> current;

	public SplitIterator(Iterator<? extends S> source) {
		this.source = source;
	}

	protected abstract Iterator<T> split(S element);

	@Override
	public boolean hasNext() {
		while (current == null || !current.hasNext()) {
			if (source == null || !source.hasNext()) return false;
			current = split(source.next());
		}
		return true;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return current.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
