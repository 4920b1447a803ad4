/*
 * Signs in, opens the about screen from the settings, and compares its version row with the
 * installed package's version name. Each link row must start a view intent for its string
 * resource.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.torvoza.android.R;
import com.torvoza.android.pref.ui.PreferencesAboutUs;

import org.junit.Test;

/** About shows the app's version; privacy policy and terms open in the browser. */
public class AboutTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		openSettings();
		clickPreference("about");
		PreferencesAboutUs about = follow(PreferencesAboutUs.class);
		assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName,
				about.findPreference("app version").getTitle());
		clickPreference("privacy_policy");
		// The intent is only read, not launched. Taking it off the list leaves the terms row's
		// intent as the next one read below.
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(string(R.string.privacy_link), i.getDataString());
		clickPreference("tos");
		i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(string(R.string.terms_link), i.getDataString());
	}
}
