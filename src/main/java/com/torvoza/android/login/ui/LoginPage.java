/*
 * Sign-in form with the email prefilled from private preferences and the password from the
 * launching intent. The login button is enabled only while the terms checkbox is ticked, and Enter
 * on the password field applies the same rule. After validation the email is saved, a background
 * connection reset starts with the password, and the splash screen takes over routing. Back
 * returns to the intro page with no password.
 */
package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.SingleValueIntent;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.DialogUtils;

/**
 * Login page view
 */
public class LoginPage extends Activity {

	private EditText email;
	private EditText password;

	/**
	 * Reacts only to key-down of Enter. It returns true for Enter even when the terms box is
	 * unchecked, so the key is consumed without logging in. It returns false for every other key,
	 * so normal typing continues.
	 */
	private View.OnKeyListener loginFieldsKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						CheckBox chkBoxTerms = (CheckBox) findViewById(R.id.terms_checkbox);
						if (chkBoxTerms.isChecked()) {
							login();
						}
						handled = true;
						break;
				}
			}
			return handled;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.torvoza.android.R.layout.menu_fragment);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		email = (EditText) findViewById(R.id.email);
		// Not focusable at first but focusable in touch mode, so the email field gains focus only
		// when tapped, not on screen open.
		email.setFocusable(false);
		email.setFocusableInTouchMode(true);
		email.setText(PrivatePreferences.get().getEmail());

		password = (EditText) findViewById(R.id.password);
		password.setOnKeyListener(loginFieldsKeyListener);
		// getIntent always yields the typed intent here; the password it carries may be null when
		// the caller passed none.
		password.setText(getIntent().getPassword());

		// The listener is bound first, and initLegal then disables the button, so login starts off
		// until the terms are accepted.
		bindLoginButton();

		final TextView forgotPasswordText = (TextView) findViewById(R.id.forgot_password_text);
		forgotPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final android.content.Intent intent = new ResetPassword.Intent(LoginPage.this);
				startActivity(intent);
			}
		});

		initLegal();
	}

	@Override
	public void onBackPressed() {
		// Passes an explicit null password, so the intro page forwards no password on its next
		// sign-in.
		startActivity(new IntroPage.Intent(this, null));
		finish();
	}

	/**
	 * Keeps the button's look in step with its state: white text when enabled, darker gray when
	 * disabled.
	 */
	private void resetLoginButton(final Button btn, final boolean enabled) {
		btn.setEnabled(enabled);
		int colorRes = android.R.color.darker_gray;
		if (enabled) {
			colorRes = android.R.color.white;
		}
		btn.setTextColor(getResources().getColor(colorRes));
	}

	private void initLegal() {
		final Button loginBtn = (Button) findViewById(R.id.loginBtn);
		resetLoginButton(loginBtn, false);

		TextView termsLink = (TextView) findViewById(R.id.terms_textview);
		termsLink.setVisibility(View.VISIBLE);
		// The terms string is parsed as HTML, and LinkMovementMethod makes its links tappable.
		termsLink.setText(Html.fromHtml(getString(R.string.terms_check_text)));
		termsLink.setMovementMethod(LinkMovementMethod.getInstance());

		final CheckBox chkBox = (CheckBox) findViewById(R.id.terms_checkbox);
		chkBox.setVisibility(View.VISIBLE);
		chkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// By the time the click listener runs the checkbox has already toggled, so the
				// button follows the new checked value.
				final boolean checked = chkBox.isChecked();
				resetLoginButton(loginBtn, checked);
			}
		});
	}

	private void bindLoginButton() {
		// Cast to TextView, since only click handling is needed and Button extends TextView.
		final TextView loginBtn = (TextView) findViewById(R.id.loginBtn);

		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		if (email.getText().toString().trim().equals("")) {
			DialogUtils.showToast(this, getString(com.torvoza.android.R.id.textView), Toast.LENGTH_SHORT);
		} else if (password.getText().toString().trim().equals("")) {
			DialogUtils.showToast(this, getString(com.torvoza.android.R.id.LinearLayout1), Toast.LENGTH_SHORT);
		} else {
			PrivatePreferences.get().setEmail(email.getText().toString().trim());
			// The reset is started before the splash screen opens; Splash2 then subscribes to its
			// outcome through ConnectivityService.handleSessionState.
			ConnectivityService.resetAsync(password.getText().toString().trim());
			// Because the password is non-null, building this intent also sets
			// Splash2.JUST_SIGNED_IN to true.
			final Splash2.Intent intent = new Splash2.Intent(this, password.getText().toString().trim());
			startActivity(intent);
			finish();
		}
	}

	@Override
	public Intent getIntent() {
		// Same one-time wrapping as in the other screens, so the cast to the typed intent holds.
		if (!(super.getIntent() instanceof Intent)) {
			setIntent(new Intent(super.getIntent()));
		}
		return (Intent) super.getIntent();
	}

	public static class Intent extends SingleValueIntent<String> {
		public Intent(Context packageContext, String password) {
			super(packageContext, password, LoginPage.class);
		}

		private Intent(android.content.Intent intent) {
			super(intent);
		}

		public String getPassword() {
			return getInstance();
		}
	}

}
