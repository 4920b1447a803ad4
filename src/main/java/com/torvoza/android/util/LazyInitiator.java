/*
 * Wraps a value fixed at construction and returns it from get(); isLoaded() answers true
 * unconditionally and does not read the transient field.
 */
package com.torvoza.android.util;

import java.io.Serializable;

public class LazyInitiator<T>
	implements Serializable {
	
	private static final long serialVersionUID = -30785808904475285L;
	private final transient boolean isLoaded;
	private final T t;
	
	
	public LazyInitiator(T t) {
		this.isLoaded = true;
		this.t = t;
	}
	
	
	public boolean isLoaded() {
		return true;
	}
	
	public T get() {
		return t;
	}
}
