package info.fastpace.utils;

import java.util.Collection;
import java.util.Collections;

/**
 * A change of a whole collection: elements appended (ADD), removed by equality (REMOVE), or all
 * removed (CLEAR).
 */
public class CollectionEvent<T> {

	public enum Operation {
		ADD, REMOVE, UPDATE, CLEAR
	}

	private final Operation operation;
	private final Collection<T> elements;

	CollectionEvent(Operation operation, Collection<T> elements) {
		this.operation = operation;
		this.elements = Collections.unmodifiableCollection(elements);
	}

	public Operation getOperation() {
		return operation;
	}

	public Collection<T> getElements() {
		return elements;
	}

	/**
	 * The first element, or null if there is none.
	 */
	public T getElement() {
		return elements.isEmpty() ? null : elements.iterator().next();
	}
}
