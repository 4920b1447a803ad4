/*
 * Waiting screen that subscribes to the connectivity service's session result, then decides on the
 * UI thread which screen comes next. Without a session it goes to the intro page. If connecting
 * failed for a reason other than missing connection parameters, it goes to the login page with an
 * error toast instead. With a session it shows the tour until completed, the download screen when
 * there are no devices and no user folders, and otherwise the main menu.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.AccountDisabledException;
import com.fenvilix.torvoza.api.exception.EmailNotValidatedException;
import com.fenvilix.torvoza.api.exception.NotAuthorizedException;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.Device;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.SingleValueIntent;
import com.torvoza.android.files.functionality.AlbumsList;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.login.functionality.EmptyConnectionParamsException;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.Observer;

/**
 * The splash screen
 */
public class Splash2 extends Activity {

	/**
	 * Static flag that this file only ever sets to true, whenever a Splash2 intent is built with a
	 * non-null password.
	 */
	public static boolean JUST_SIGNED_IN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		listenToConnectivityProcess();
	}

	private void listenToConnectivityProcess() {
		ConnectivityService.handleSessionState(new Observer<Exception>() {
			@Override
			public void update(final Exception exception) {
				// The observer's result is posted to the UI thread, where the toast and the
				// activity start happen.
				Application.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onPostExecute(exception);
					}
				});
			}
		});
	}

	private void onPostExecute(Exception exception) {
		// A callback arriving after the activity has begun finishing is ignored, so no second
		// screen is launched.
		if (!isFinishing()) {
			// The main menu is the default. Later checks override it in order: no session, tour
			// not completed, then no devices and no user folders.
			android.content.Intent intent = new MenuActivity.Intent(Splash2.this);
			final TorvozaAPI session = SessionProvider.getSession();
			if (session == null) {
				intent = new IntroPage.Intent(Splash2.this, getIntent().getPassword());
				// EmptyConnectionParamsException is treated as never signed in, giving the intro
				// page with no toast. Any other exception shows a toast and opens the login page
				// with the same password prefilled.
				if (exception != null && !(exception instanceof EmptyConnectionParamsException)) {
					showErrorToast(exception);
					intent = new LoginPage.Intent(Splash2.this, getIntent().getPassword());
				}
			} else if (!PrivatePreferences.get().isTourCompleted()) {
				intent = new Tour.Intent(this);
			} else if (!Device.isDevicesExist() && !userFolderExists()) {
				// Session data is cleared before the download screen opens; that screen's back
				// press then logs out.
				PrivatePreferences.get().clearSession();
				intent = new DownloadSoftwareActivity.Intent(this);
			}

			startActivity(intent);
			finish();
		}
	}

	private boolean userFolderExists() {
		// A fresh AlbumsList is built on each call, and a non-empty list counts as an existing
		// user folder.
		AlbumsList albumsList = new AlbumsList();
		return !albumsList.isEmpty();
	}

	private void showErrorToast(Exception e) {
		// Starts from a default message and checks the exception types in order; the first
		// matching branch sets the message resource.
		Integer errorMessageId = R.id.email;
		if (e instanceof NotAuthorizedException) {
			errorMessageId = R.id.progress_bar;
		} else if (e instanceof TorvozaException) {
			errorMessageId = R.id.progress_bar;
		} else if (e instanceof EmailNotValidatedException) {
			errorMessageId = R.id.rate;
		} else if (e instanceof AccountDisabledException) {
			errorMessageId = com.bezeq.cloud.android.R.string.account_disabled;
		}
		// A long toast, shown before onPostExecute starts the next screen.
		DialogUtils.showToast(Splash2.this, getString(errorMessageId), Toast.LENGTH_LONG);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On each configuration change the root view's background is reloaded from resources, so a
		// drawable for the new configuration is applied.
		View rootView = findViewById(com.bezeq.cloud.android.R.id.main);
		Drawable drawable = getResources().getDrawable(R.drawable.video_play_overlay);
		rootView.setBackgroundDrawable(drawable);
	}

	@Override
	public Intent getIntent() {
		// Same one-time wrapping; the password comes back as null for a plain launch intent.
		if (!(super.getIntent() instanceof Intent)) {
			setIntent(new Intent(super.getIntent()));
		}
		return (Intent) super.getIntent();
	}

	public static class Intent extends SingleValueIntent<String> {
		public Intent(Context packageContext, String password) {
			super(packageContext, password, Splash2.class);
			// Only a non-null password sets the flag; intents built with null leave it as it was.
			if (password != null) {
				JUST_SIGNED_IN = true;
			}
		}

		private Intent(android.content.Intent intent) {
			super(intent);
		}

		public String getPassword() {
			return getInstance();
		}
	}

}
