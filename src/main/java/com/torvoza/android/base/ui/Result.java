/*
 * Process-wide single slot. set stores a result unless Refresh is already pending, and getAndReset
 * returns the value and clears it.
 */
package com.torvoza.android.base.ui;

public enum Result {
    Refresh;

    public static void set(Result result) {
        if (RESULT != Result.Refresh) {
            RESULT = result;
        }
    }

    public static Result getAndReset() {
        Result result = RESULT;
        RESULT = null;
        return result;
    }

    private static Result RESULT;
}
