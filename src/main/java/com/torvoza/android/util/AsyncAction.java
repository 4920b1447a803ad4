package com.torvoza.android.util;

/**
 * An action started with run() that reports its outcome later through onResult, possibly from
 * another thread or a dialog callback.
 */
public abstract class AsyncAction<T> implements Runnable {

	@Override
	public abstract void run();

	/**
	 * Receives the outcome of run(). Does nothing unless overridden.
	 */
	protected void onResult(T result) {
	}
}
