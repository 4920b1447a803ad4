/*
 * Checks that Rate in About sends a VIEW intent for the app's store page in a new task.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.torvoza.android.pref.ui.PreferencesAboutUs;

import org.junit.Test;

/** Rate (in About) opens the app's page in the store app. */
public class RateTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		openSettings();
		clickPreference("about");
		follow(PreferencesAboutUs.class);
		clickPreference("rate");
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The store URI is built from the app's own package name.
		assertEquals("market://details?id=" + app().getPackageName(), i.getDataString());
		// NEW_TASK is required for the store activity to start in its own task.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
