package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.ui.LoginPage;
import com.torvoza.android.login.ui.Splash2;

import org.junit.Test;

/** Sign in on LoginPage: blank fields give a toast, a wrong password an error, the right one the menu. */
public class SignInTest extends JobTest {
	@Test
	public void job() throws Exception {
		enterCredentials("", PASSWORD);
		assertEquals(string(R.id.textView), toast());
		enterCredentials(EMAIL, " ");
		assertEquals(string(R.id.LinearLayout1), toast());
		assertEquals(LoginPage.class, current.getClass());

		enterCredentials(EMAIL, "wrong");
		follow(Splash2.class);
		follow(LoginPage.class);
		assertEquals(string(R.id.progress_bar), toast());
		assertNull(DbHelper.loadSession());

		signInToMenu();
		assertEquals(EMAIL, DbHelper.loadSession().getUser().getEmail());
	}
}
