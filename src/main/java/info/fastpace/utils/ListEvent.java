package info.fastpace.utils;

import java.util.Collection;

/**
 * A change at an index: elements inserted there (ADD), the one element there removed (REMOVE),
 * or the element there replaced by getElement() (UPDATE).
 */
public class ListEvent<T> extends CollectionEvent<T> {

	private final int index;

	ListEvent(Operation operation, int index, Collection<T> elements) {
		super(operation, elements);
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
