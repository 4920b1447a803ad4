/*
 * Entry activity that registers push, crash reporting, update checks and install tracking, then
 * launches Splash2 for a result and, once that returns, moves its task to the background instead
 * of finishing. getIntent rewraps the launch intent as Splash.Intent, whose Boolean decides
 * whether onResume resets the connection and restarts the application instead of launching
 * Splash2. The returnedFromActivity flag keeps the resume that follows onActivityResult from
 * launching Splash2 a second time.
 */
package com.torvoza.android.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.Settings;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.SingleValueIntent;
import com.torvoza.android.bezeq.push.GcmUtils;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.login.ui.Splash2;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class Splash extends Activity {
    /**
     * Set by onActivityResult and cleared by the next onResume, which then returns without
     * starting Splash2 again.
     */
    private boolean returnedFromActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GcmUtils.registerGcm(this);

        // A launch that only brought the existing task to the front finishes this instance at once
        // and skips registering the update check.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            checkForUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForCrashes();

        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        AppsFlyerLib.sendTracking(this);


        if (isFinishing()) {
            return;
        }

        if(returnedFromActivity) {
            returnedFromActivity = false;
            return;
        }

        final Intent intent = getIntent();
        // With the refresh flag set, the connection is reset with a null password, so the stored
        // valtoken is reused, and the app restarts without showing Splash2.
        if(intent.isRefreshSession()) {
            ConnectivityService.resetAsync(null);
            Application.restart(this);
            return;
        }

        final android.content.Intent nextIntent = new Splash2.Intent(this, null);

        startActivityForResult(nextIntent, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        UpdateManager.unregister();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result, whatever its code, leaves this activity alive with its task in the
        // background, so the flag is still set when it next resumes.
        returnedFromActivity = true;

        moveTaskToBack(true);
    }

    protected final android.content.Intent getOriginalIntent() {
        return super.getIntent();
    }

    private void checkForCrashes() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    private void checkForUpdates() {
        UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    /**
     * On the first call the framework intent is replaced by a Splash.Intent copy, so this cast and
     * every later call see the same wrapped object; getOriginalIntent reads it without recursing
     * back here.
     */
    @Override
    public Intent getIntent() {
        if(!(getOriginalIntent() instanceof Intent)) {
            setIntent(new Intent(getOriginalIntent()));
        }

        return (Intent)getOriginalIntent();
    }

    public static class Intent extends SingleValueIntent<Boolean> {

        public Intent(Context packageContext,boolean refreshSession) {
            super(packageContext, refreshSession, Splash.class);
            setFlags(FLAG_ACTIVITY_CLEAR_TOP);
        }

        protected Intent(android.content.Intent o) {
            super(o);
        }

        public Intent(Context packageContext) {
            this(packageContext, DEFAULT_REFRESH_SESSION);
        }

        /**
         * With no stored value, such as an intent built without one, this falls back to false.
         */
        public boolean isRefreshSession() {
            Boolean instance = getInstance();
            if(instance == null) {
                return DEFAULT_REFRESH_SESSION;
            }

            return instance;
        }
    }

    private static final boolean DEFAULT_REFRESH_SESSION = false;
}
