package info.fastpace.utils.iterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads a sequence page by page, asking for the next page when the current one is used up. The
 * offset of each page is the number of items received before it; an empty page ends it.
 */
public abstract class PagingIterator<T> implements Iterator<T> {

	private static final int PAGE_SIZE = 100;

	private int offset;
	private Iterator<T> page;
	private boolean finished;

	/**
	 * @param offset index of the first item wanted
	 * @return at most pageSize items; empty or null when there are no more
	 */
	protected abstract List<T> getPage(int offset, int pageSize);

	@Override
	public boolean hasNext() {
		while (page == null || !page.hasNext()) {
			if (finished) return false;
			List<T> items = getPage(offset, PAGE_SIZE);
			if (items == null || items.isEmpty()) {
				finished = true;
				page = null;
				return false;
			}
			offset += items.size();
			page = items.iterator();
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
