/*
 * Implements the fastpace Log interface by passing each level, with or without a Throwable, to the
 * matching android.util.Log call.
 */
package com.torvoza.android.util;

public class AndroidLog implements info.fastpace.utils.Log {

	/**
	 * The tag is the application's package name, read from the Application singleton on every log
	 * call.
	 */
	private String getTag() {
		return Application.get().getPackageName();
	}
	
	@Override
	public void d(String msg, Throwable tr) {
		android.util.Log.d(getTag(), msg, tr);
	}

	@Override
	public void d(String msg) {
		android.util.Log.d(getTag(), msg);
	}

	@Override
	public void i(String msg) {
		android.util.Log.i(getTag(), msg);
	}

	@Override
	public void i(String msg, Throwable tr) {
		android.util.Log.i(getTag(), msg, tr);
	}

	@Override
	public void w(String msg) {
		android.util.Log.w(getTag(), msg);
	}

	@Override
	public void w(String msg, Throwable tr) {
		android.util.Log.w(getTag(), msg, tr);
	}

	@Override
	public void e(String msg) {
		android.util.Log.e(getTag(), msg);
	}

	@Override
	public void e(String msg, Throwable tr) {
		android.util.Log.e(getTag(), msg, tr);
	}

}
