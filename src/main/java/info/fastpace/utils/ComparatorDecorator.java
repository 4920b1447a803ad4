package info.fastpace.utils;

import java.util.Comparator;

/**
 * A Comparator that wraps another Comparator.
 */
public abstract class ComparatorDecorator<T> extends Decorator<Comparator<? super T>> implements Comparator<T> {

	protected ComparatorDecorator(Comparator<? super T> inner) {
		super(inner);
	}

	public static class Util {

		/**
		 * The reverse order of the wrapped comparator.
		 */
		public static class ComparatorReverse<T> extends ComparatorDecorator<T> {

			public ComparatorReverse(Comparator<? super T> inner) {
				super(inner);
			}

			@Override
			public int compare(T a, T b) {
				return getInner().compare(b, a);
			}
		}
	}
}
