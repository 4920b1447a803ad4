/*
 * Keeps a service running while any registered class reports itself busy. ping adds a class to a
 * shared set through runAsync, and destroyService removes it through Application.runOnUiThread and
 * stops the service once the set is empty; the running instance and the latest start id are held
 * in static fields set by the lifecycle callbacks.
 */
package com.torvoza.android.util;

import android.content.Intent;

import info.fastpace.utils.Observer;

import java.util.HashSet;
import java.util.Set;

public class KeepAliveService extends Service {
	
	/**
	 * A set, so repeated pings from one class are undone by a single destroyService.
	 */
	private static Set<Class<?>> busyClasses = new HashSet<Class<?>>();
	private static KeepAliveService keepAliveService;
	
	private static volatile int startId = -1;
	
	public static void destroyService(final Class<?> clazz) {
		// Captured before posting; stopSelfResult only stops the service when this still matches
		// the most recent start, so a start arriving in between keeps it alive.
		final int startIdLocal = startId;
		Log.i("KeepAliveService.destroyService(" + clazz.toString() + ")");
		Application.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				busyClasses.remove(clazz);
				
				if (busyClasses.isEmpty() && keepAliveService != null) {
					Log.i("KeepAliveService: stopping self with startId: " + startIdLocal);
					keepAliveService.stopSelfResult(startIdLocal);
				}
			}
		});
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        KeepAliveService.startId = startId;
        Log.i("KeepAliveService: startId was set to: " + startId);

        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		keepAliveService = this;
		Log.i("KeepAliveService.onCreate() invoked");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		keepAliveService = null;
		Log.i("KeepAliveService.onDestroy() invoked");
	}
	
	private static void runAsync(Observer<KeepAliveService> observer) {
		runAsync(KeepAliveService.class, observer);
	}
	
	public static void ping(final Class<?> clazz) {
		Log.i("KeepAliveService.ping(" + clazz.toString() + ")");
		runAsync(new Observer<KeepAliveService>() {
			@Override
			public void update(KeepAliveService arg) {
				busyClasses.add(clazz);
				Log.i("KeepAliveService.ping: Added busy class: " + clazz.toString());
			}
		});
	}

}
