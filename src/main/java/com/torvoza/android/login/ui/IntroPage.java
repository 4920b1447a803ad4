/*
 * Landing screen with sign-in and sign-up buttons. Sign-in forwards the password carried in this
 * screen's own intent to the login page. Sign-up opens an account-creation web page. Both finish
 * this screen, so it is not left on the back stack. getIntent wraps whatever intent launched the
 * activity in the typed subclass so that password can be read back.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.SingleValueIntent;

public class IntroPage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_item_category);

		final Button signInBtn = (Button) findViewById(com.bezeq.cloud.android.R.id.intro_sign_in_btn);
		signInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToSignInPage();
			}
		});

		final Button signUpBtn = (Button) findViewById(com.bezeq.cloud.android.R.id.intro_sign_up_btn);
		signUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToCreateAccountPage(v);
			}
		});

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Show the login page
	 */
	private void goToSignInPage() {
		// The password may be null, for example when LoginPage's back press started this screen;
		// it is passed on unchanged.
		startActivity(new LoginPage.Intent(this, getIntent().getPassword()));
		finish();
	}

	/**
	 * Open the create account web page
	 */
	private void goToCreateAccountPage(View view) {
		final android.content.Intent intent = new BezeqWebPageActivity.Intent(view.getContext());
		// The web page activity receives the address under the "url" extra key.
		intent.putExtra("url", "https://m.telecom.example/Cloud");
		startActivity(intent);
		finish();
	}

	@Override
	public Intent getIntent() {
		// A plain intent, such as one from the launcher, is wrapped once and stored with
		// setIntent. Later calls then return the same typed instance, and the cast below holds.
		if (!(super.getIntent() instanceof Intent)) {
			setIntent(new Intent(super.getIntent()));
		}
		return (Intent) super.getIntent();
	}

	/**
	 * Typed intent whose single stored String is the password, kept by SingleValueIntent.
	 */
	public static class Intent extends SingleValueIntent<String> {
		public Intent(Context packageContext, String password) {
			super(packageContext, password, IntroPage.class);
		}

		private Intent(android.content.Intent intent) {
			super(intent);
		}

		public String getPassword() {
			return getInstance();
		}
	}
}
