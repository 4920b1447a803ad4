/*
 * Static logging facade: each d, i, w and e overload, with or without a Throwable, forwards its
 * message to one shared AndroidLog instance created when the class loads.
 */
package com.torvoza.android.util;

public class Log {

	private static AndroidLog ANDROID_LOG = new AndroidLog();
	
	
	public static void d(String msg, Throwable tr) {
		ANDROID_LOG.d(msg, tr);
	}
	public static void d(String msg) {
		ANDROID_LOG.d(msg);
	}
	public static void i(String msg) {
		ANDROID_LOG.i(msg);
	}
	public static void i(String msg, Throwable tr) {
		ANDROID_LOG.i(msg, tr);
	}
	public static void w(String msg) {
		ANDROID_LOG.w(msg);
	}
	public static void w(String msg, Throwable tr) {
		ANDROID_LOG.w(msg, tr);
	}
	public static void e(String msg) {
		ANDROID_LOG.e(msg);
	}
	public static void e(String msg, Throwable tr) {
		ANDROID_LOG.e(msg, tr);
	}
}
