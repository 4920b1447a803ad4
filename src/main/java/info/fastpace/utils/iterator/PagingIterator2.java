package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The elements of the given pages, one page after the other. Null and empty pages are skipped.
 */
public class PagingIterator2<T> implements Iterator<T> {

	private final Iterator<? extends Iterator<? extends T>> pages;
	private Iterator<? extends T> page;

	public PagingIterator2(Iterator<? extends Iterator<? extends T>> pages) {
		this.pages = pages;
	}

	@Override
	public boolean hasNext() {
		while (page == null || !page.hasNext()) {
			if (pages == null || !pages.hasNext()) return false;
			page = pages.next();
		}
		return true;
	}

	@Override
	public T next() {
		if (!hasNext()) throw new NoSuchElementException();
		return page.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
