/*
 * Stand-in: Google's push service (Google Cloud Messaging) cannot be had in this build, so
 * registerGcm does not ask Google for a registration id; it makes a random one on the device.
 * No push message will ever arrive for it. What the app does with the id is its own code:
 * PrivatePreferences keeps it and User.registerDevice sends it to the server.
 */
package com.torvoza.android.bezeq.push;

import android.content.Context;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.Log;

import java.util.UUID;

public class GcmUtils {

	/**
	 * How long registerOnServer waits for the new session to be published.
	 */
	private static final long SESSION_WAIT_MS = 2 * 60 * 1000L;
	private static final long SESSION_POLL_MS = 500L;

	/**
	 * Gets a push registration id once and keeps it; later calls keep the stored one.
	 */
	public static void registerGcm(Context context) {
		if (PrivatePreferences.get().getRegId() == null) {
			// Stand-in for the push service's registration call.
			PrivatePreferences.get().setRegId("local-" + UUID.randomUUID().toString());
		}
	}

	/**
	 * Sends the registration id to the server for the user who is signing in. It is called
	 * during login, before the new session is published, so a worker thread waits for that
	 * session first. Failures are only logged.
	 */
	public static void registerOnServer(Context context) {
		registerGcm(context);
		final String regId = PrivatePreferences.get().getRegId();
		final TorvozaAPI previous = SessionProvider.getSession();
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				try {
					final long deadline = System.currentTimeMillis() + SESSION_WAIT_MS;
					TorvozaAPI session = SessionProvider.getSession();
					while ((session == null || session == previous) && System.currentTimeMillis() < deadline) {
						Thread.sleep(SESSION_POLL_MS);
						session = SessionProvider.getSession();
					}
					if (session == null || session == previous) {
						Log.w("No new session; the push id was not registered on the server");
						return;
					}
					session.getUser().registerDevice(regId);
				} catch (Exception e) {
					Log.e("Error registering the push id on the server", e);
				}
			}
		});
	}
}
