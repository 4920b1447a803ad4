package info.fastpace.utils;

/**
 * Told of each change of an {@link ObservableList}, before and after it is made, on the changing
 * thread. The event may be null: it then only asks to look at the list again.
 */
public interface CollectionListener<T> {

	void pre(CollectionEvent<T> event);

	void post(CollectionEvent<T> event);
}
