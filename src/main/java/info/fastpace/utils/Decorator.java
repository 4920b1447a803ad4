package info.fastpace.utils;

/**
 * Base of classes that wrap another object.
 */
public abstract class Decorator<T> {

	private final T inner;

	protected Decorator(T inner) {
		this.inner = inner;
	}

	protected T getInner() {
		return inner;
	}
}
