/*
 * Connectivity checks plus the session-opening step that ConnectivityService's connector runs on a
 * background thread.
 */
package com.torvoza.android.login.functionality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.torvoza.android.Application;
import com.torvoza.android.bezeq.push.GcmUtils;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.pref.ui.PrivatePreferences;

public class ConnectionUtils {
	private static final boolean USE_CACHE = true;

	/**
	 * Checks run in order: no connected network throws first, then a missing valtoken and
	 * password; a non-null password always wins, logging in with the stored email and ignoring the
	 * valtoken.
	 */
	static TorvozaAPI connect(Context context, String valtoken, String password) throws Exception {
		TorvozaAPI session = null;
		if(!isInetAvailable()) {
			throw new InetNotAvailableException();
		}
		if(valtoken == null && password == null) {
			throw new EmptyConnectionParamsException();
		}
		if (password == null) {
			session = TorvozaAPI.getUser(valtoken, USE_CACHE);
		} else {
			try {
				session = TorvozaAPI.login(PrivatePreferences.get().getEmail(), password, USE_CACHE);
				// Success and failure both send the same sign-in event, the failure adding the
				// exception text before it is rethrown.
				Webtrends.sendEvent("sign in", "login", 1, null, null);
				GcmUtils.registerOnServer(context);
			} catch (Exception ex) {
				Webtrends.sendEvent("sign in", "login", 1, ex.toString(), null);
				throw ex;
			}
		}
		return session;
	}

	public static boolean isInetAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) Application.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return (info != null) && info.isAvailable() && info.isConnected();
	}

	public static boolean isOnWifi() {
		return isOnWifi(Application.get());
	}

	private static boolean isOnWifi(final Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Only the active network's type is checked, not whether it is connected.
		return (info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}
