package info.fastpace.utils.iterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Merges several iterators. At each step the next elements of all iterators are compared and the
 * least one under the comparator is given (on a tie, the one from the earlier iterator); only its
 * iterator moves on. Iterators each ordered by the comparator thus merge into one such order. The iterators and the comparator are created on first use.
 */
public abstract class ParallelIterator<T> implements Iterator<T> {

	private List<Iterator<? extends T>> iterators;
	private List<T> heads;
	private List<Boolean> hasHead;
	private Comparator<T> comparator;

	protected abstract List<? extends Iterator<T>> createIterators();

	protected abstract Comparator<T> createComparator();

	private void init() {
		if (iterators != null) return;
		iterators = new ArrayList<Iterator<? extends T>>();
		List<? extends Iterator<T>> created = createIterators();
		if (created != null) {
			for (Iterator<T> iterator : created) {
				if (iterator != null) iterators.add(iterator);
			}
		}
		heads = new ArrayList<T>();
		hasHead = new ArrayList<Boolean>();
		for (int i = 0; i < iterators.size(); i++) {
			heads.add(null);
			hasHead.add(Boolean.FALSE);
		}
		comparator = createComparator();
	}

	private boolean fill(int i) {
		if (!hasHead.get(i)) {
			Iterator<? extends T> iterator = iterators.get(i);
			if (iterator.hasNext()) {
				heads.set(i, iterator.next());
				hasHead.set(i, Boolean.TRUE);
			}
		}
		return hasHead.get(i);
	}

	@Override
	public boolean hasNext() {
		init();
		for (int i = 0; i < iterators.size(); i++) {
			if (fill(i)) return true;
		}
		return false;
	}

	@Override
	public T next() {
		init();
		int best = -1;
		for (int i = 0; i < iterators.size(); i++) {
			if (fill(i) && (best < 0 || comparator.compare(heads.get(i), heads.get(best)) < 0)) best = i;
		}
		if (best < 0) throw new NoSuchElementException();
		T element = heads.get(best);
		heads.set(best, null);
		hasHead.set(best, Boolean.FALSE);
		return element;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Merges the given iterators with the given comparator.
	 */
	public static class ParallelIteratorDefault<T> extends ParallelIterator<T> {

		private final List<? extends Iterator<T>> iterators;
		private final Comparator<? super T> comparator;

		public ParallelIteratorDefault(List<? extends Iterator<T>> iterators, Comparator<? super T> comparator) {
			this.iterators = iterators;
			this.comparator = comparator;
		}

		@Override
		protected List<? extends Iterator<T>> createIterators() {
			return iterators;
		}

		@Override
		protected Comparator<T> createComparator() {
			return new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					return comparator.compare(a, b);
				}
			};
		}
	}
}
