/*
 * Signs out through Settings, then signs up a new account and removes its device on the test
 * server. Signing in again lands on the download screen, which keeps no session. The email button
 * sends the download text, the link opens the download address, and Back returns to the splash
 * screen with still no session.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuFragment.Item;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.Splash;
import com.torvoza.android.login.ui.DownloadSoftwareActivity;
import com.torvoza.android.login.ui.IntroPage;
import com.torvoza.android.pref.ui.Preferences;

import org.junit.Test;

import server.TestAccounts;

/**
 * An account with no device is routed to the no-device screen, which mails the download
 * link, opens it, and Back signs out.
 */
public class NoDeviceTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		// This drains the intents already started by sign-in, so each later nextStarted call sees
		// only what the current screen fires.
		while (nextStarted() != null) {
		}
		clickMenuRow(Item.Settings);
		follow(Preferences.class);
		clickPreference("logout");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		followTo(IntroPage.class);
		signUp("new@example.com", PASSWORD);
		TestAccounts.removeDevice("new@example.com");
		enterCredentials("new@example.com", PASSWORD);
		followTo(DownloadSoftwareActivity.class);
		assertNull(DbHelper.loadSession());
		click(R.id.email_link_btn);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(string(R.string.send_url_email_body), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		click(R.id.download_url);
		assertEquals(string(R.string.software_download_url), nextStarted().getDataString());
		back();
		follow(Splash.class);
		assertNull(DbHelper.loadSession());
	}
}
