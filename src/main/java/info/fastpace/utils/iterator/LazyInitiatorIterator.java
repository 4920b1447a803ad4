package info.fastpace.utils.iterator;

import java.util.Collections;
import java.util.Iterator;

/**
 * Creates the iterator it stands for when first used; a null one counts as empty.
 */
public abstract class LazyInitiatorIterator<T> implements Iterator<T> {

	private Iterator<T> inner;

	protected abstract Iterator<T> createInnerIterator();

	private Iterator<T> inner() {
		if (inner == null) {
			Iterator<T> created = createInnerIterator();
			inner = created == null ? Collections.<T>emptyIterator() : created;
		}
		return inner;
	}

	@Override
	public boolean hasNext() {
		return inner().hasNext();
	}

	@Override
	public T next() {
		return inner().next();
	}

	@Override
	public void remove() {
		inner().remove();
	}
}
