// Stand-in for the AppsFlyer install-tracking SDK (com.appsflyer.AppsFlyerLib). Its servers can't be reached
// here, so the key goes unused and nothing is sent.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

	public static void setAppsFlyerKey(String key) {
	}

	/** Would report the install or launch; with no service nothing is sent. */
	public static void sendTracking(Context context) {
	}
}
