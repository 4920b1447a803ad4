/*
 * Opens the sign-up page from the intro screen and the reset-password page from the login page,
 * and checks the URL each web view last loaded. It then checks that going back finishes the reset
 * page but leaves the login page open.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.login.ui.BezeqWebPageActivity;
import com.torvoza.android.login.ui.LoginPage;
import com.torvoza.android.login.ui.ResetPassword;

import org.junit.Test;

/** Sign-up (IntroPage) and reset password (LoginPage) open their web pages. */
public class WebPagesTest extends JobTest {
	private String page() {
		// This assumes the web page activity's WebView is the first child of its content view; any
		// other first child would make the cast fail.
		ViewGroup content = (ViewGroup) current.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void job() throws Exception {
		startApp();
		click(R.id.intro_sign_up_btn);
		follow(BezeqWebPageActivity.class);
		assertEquals("https://m.telecom.example/Cloud", page());

		// The app is started again so the second flow begins from the intro screen.
		startApp();
		click(R.id.intro_sign_in_btn);
		LoginPage login = follow(LoginPage.class);
		click(R.id.forgot_password_text);
		follow(ResetPassword.class);
		assertEquals("https://m.telecom.example/account_restore", page());
		back();
		// back must finish only the reset page, not the login page beneath it.
		assertEquals(true, current.isFinishing());
		assertEquals(false, login.isFinishing());
	}
}
