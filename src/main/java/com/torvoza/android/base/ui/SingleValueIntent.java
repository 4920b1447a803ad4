package com.torvoza.android.base.ui;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Intent carrying one Serializable value under a fixed extra key.
 */
public class SingleValueIntent<T extends Serializable> extends Intent {

	private static final String VALUE = "Value";

	public SingleValueIntent(Context packageContext, T value, Class<?> cls) {
		super(packageContext, cls);
		putExtra(VALUE, value);
	}

	protected SingleValueIntent(Intent intent) {
		super(intent);
	}

	/**
	 * Null when the intent carries no value.
	 */
	@SuppressWarnings("unchecked")
	protected T getInstance() {
		return (T) getSerializableExtra(VALUE);
	}
}
