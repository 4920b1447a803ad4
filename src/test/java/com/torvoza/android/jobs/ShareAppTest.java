/*
 * Signs in, opens About from Settings and taps the share entry, then checks the intent that
 * waitForChooser takes out of the chooser: a plain-text SEND whose subject and text both come from
 * string resources.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.torvoza.android.R;
import com.torvoza.android.pref.ui.PreferencesAboutUs;

import org.junit.Test;

/** "Share the app" (in About) offers its text through the chooser. */
public class ShareAppTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		openSettings();
		clickPreference("about");
		follow(PreferencesAboutUs.class);
		clickPreference("share torvoza");
		// waitForChooser asserts that the started intent is ACTION_CHOOSER and returns the intent
		// in its EXTRA_INTENT, so the asserts below test the share itself.
		Intent send = waitForChooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(string(R.string.share_popoplug_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(string(R.string.share_torvoza_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
