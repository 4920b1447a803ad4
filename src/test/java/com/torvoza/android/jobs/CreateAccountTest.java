/*
 * Opens the create-account screen and taps the login button three times. An empty form is refused
 * with a toast, and a filled form without the terms box ticked is refused again. Once the box is
 * ticked the account is made, the app passes through Splash2 and Tour, and the stored session
 * holds the new email.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.ui.CreateAccount;
import com.torvoza.android.login.ui.Splash2;
import com.torvoza.android.login.ui.Tour;

import org.junit.Test;

/** The native CreateAccount screen makes the account (createUser) and signs in with it. */
public class CreateAccountTest extends JobTest {
	@Test
	public void job() throws Exception {
		launch(CreateAccount.class);
		click(R.id.loginBtn);
		assertEquals(string(R.id.textView), toast());
		((TextView) view(R.id.email)).setText("new@example.org");
		((TextView) view(R.id.password)).setText("new pass");
		click(R.id.loginBtn);
		assertEquals(string(R.string.terms_not_agreed), toast());
		view(R.id.terms_checkbox).performClick();
		click(R.id.loginBtn);
		waitFor("account made", () -> string(R.string.create_account_success).equals(toast()));
		follow(Splash2.class);
		follow(Tour.class);
		assertEquals("new@example.org", DbHelper.loadSession().getUser().getEmail());
	}
}
