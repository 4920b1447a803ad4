// Stand-in for com.facebook.Settings of the Facebook Android SDK 3.x. Its servers can't be reached here, so
// the install is never published.
package com.facebook;

import android.content.Context;

public final class Settings {

	/** Would publish the app install for applicationId in the background; sends nothing. */
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
