package info.fastpace.utils;

/**
 * Receives notifications from an {@link Observable}, on the notifying thread.
 */
public interface Observer<T> {

	void update(T arg);
}
