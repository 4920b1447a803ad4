package com.torvoza.android.util;

import android.database.Cursor;

public class CursorUtils {

	/**
	 * Null-safe, so it can be called from a finally block whose query may have failed.
	 */
	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
