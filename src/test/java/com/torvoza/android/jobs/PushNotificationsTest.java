/*
 * Toggles the push notifications checkbox twice and checks that the box and the private preference
 * stay in step each time.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;

import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.pref.ui.Preferences;

import org.junit.Test;

/** The push notifications switch turns the app's messaging events off and on again. */
public class PushNotificationsTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		Preferences prefs = openSettings();
		CheckBoxPreference push = (CheckBoxPreference) prefs.findPreference("push notifications");
		assertTrue(push.isChecked());
		// Before any click, the preference starts enabled.
		assertTrue(PrivatePreferences.get().isPushNotificationsEnabled());
		clickPreference("push notifications");
		assertFalse(push.isChecked());
		assertFalse(PrivatePreferences.get().isPushNotificationsEnabled());
		clickPreference("push notifications");
		assertTrue(push.isChecked());
		assertTrue(PrivatePreferences.get().isPushNotificationsEnabled());
	}
}
