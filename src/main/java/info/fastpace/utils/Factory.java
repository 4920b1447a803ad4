/*
 * Creates objects of type T on demand through one create() method.
 */
package info.fastpace.utils;

public interface Factory<T> {

	T create();
}
