package com.torvoza.android.util;

import android.os.Handler;
import android.os.Looper;

import info.fastpace.utils.Config;

/**
 * Holds the process-wide instance and a main-thread handler, both set only in onCreate.
 */
public class Application extends android.app.Application {

	private static volatile Application application;
    private static Handler UI_THREAD_HANDLER;

	@Override
	public void onCreate() {
		super.onCreate();
		application = (Application) getApplicationContext();
        // onCreate runs on the main thread, so this handler posts to the main looper.
        UI_THREAD_HANDLER = new Handler();
        // Must come after application is set, since AndroidLog builds its tag from
        // Application.get().
        Config.setLogClass(AndroidLog.class);
	}

	public static Application get() {
		return application;
	}

    public static Handler getUiThreadHandler() {
        return UI_THREAD_HANDLER;
    }

    /**
     * Try to run a given runnable asynchronously on UI thread. If possible, run it immediately.
     * @return true in case the runnable was run synchronously
     */
    public static boolean runOnUiThread(Runnable runnable) {
        boolean runNow = false;
        // On the main thread the runnable runs inline, before this method returns, instead of
        // being queued.
        if ( Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // already on the main thread
            runnable.run();
            runNow = true;
        } else {
            // post to a ui thread
            UI_THREAD_HANDLER.post(runnable);
        }
        return runNow;
    }
}
