// Stand-in for net.hockeyapp.android.CrashManager of the HockeyApp SDK. Its servers can't be reached here, so
// no crash report is looked for or sent.
package net.hockeyapp.android;

import android.app.Activity;

public class CrashManager {

	public static void register(Activity activity, String appIdentifier) {
	}
}
