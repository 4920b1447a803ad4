package com.torvoza.android;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for implicit service intents as Android has it: refused from targetSdkVersion 21
 * on, only a warning below (Robolectric refuses them whatever the manifest says).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AndroidServiceIntents extends ShadowContextImpl {
	@Override
	@Implementation
	protected void validateServiceIntent(Intent intent) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(intent);
		else if (intent.getComponent() == null && intent.getPackage() == null)
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + intent);
	}
}
