package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torvoza.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.login.Splash;
import com.torvoza.android.login.ui.UpgradeActivity;

import org.junit.Test;

import server.TestAccounts;

/**
 * The server's plans say the trial ended yesterday: the menu is behind a modal dialog offering to go unlimited
 * or (with no computer device) to sign out: "Go unlimited" closes the menu for the upgrade screen, "Sign out" signs out.
 */
public class TrialExpiredTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		TestAccounts.setPlan(EMAIL, "POGOPLAN-MCLOUDTRIAL", System.currentTimeMillis() - 86400000L);
		signInToMenu();
		AlertDialog trial = (AlertDialog) dialog();
		assertTrue(trial.isShowing());
		assertEquals(string(R.string.account_expired_title), String.valueOf(shadowOf(trial).getTitle()));
		assertEquals(string(R.string.account_expired_message), String.valueOf(shadowOf(trial).getMessage()));
		assertEquals(string(R.string.go_unlimited), trial.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(string(R.string.sign_out), trial.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(shadowOf(trial).isCancelableOnTouchOutside());

		while (nextStarted() != null) {
		}
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(current.isFinishing());
		follow(UpgradeActivity.class);

		// the next menu shows it again; "Sign out" signs out and starts over
		launch(MenuActivity.class);
		assertEquals(string(R.string.account_expired_title), String.valueOf(shadowOf((AlertDialog) dialog()).getTitle()));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		follow(Splash.class);
		assertNull(SessionProvider.getSession());
	}
}
