/*
 * Static shortcuts to the system notification service: each call looks up
 * android.app.NotificationManager from the context returned by Application.get() and forwards the
 * post, cancel or cancel-all request to it. No service reference is kept between calls.
 */
package com.torvoza.android.util;

import android.app.Notification;
import android.content.Context;

public class NotificationManager {

	public static void notify(int notificationId, Notification notification) {
		final android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application
				.get().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);	
	}

	public static void cancel(int id) {
		final android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application
				.get().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);		
	}
	
	public static void cancelAll() {
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) Application
				.get().getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancelAll();
	}
}
