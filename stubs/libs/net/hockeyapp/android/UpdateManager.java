// Stand-in for net.hockeyapp.android.UpdateManager of the HockeyApp SDK. Its servers can't be reached here, so
// no update check runs and none is ever offered.
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {

	public static void register(Activity activity, String appIdentifier) {
	}

	public static void unregister() {
	}
}
