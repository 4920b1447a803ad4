package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.torvoza.android.pref.ui.Preferences;

import org.junit.Test;

/**
 * The Settings row opens the settings screen: the account shows the e-mail; with the free plan it offers the
 * upgrade; a phone without telephony has no SMS category; the cloud service keeps snapshots and phone transfer.
 */
public class SettingsTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		Preferences prefs = openSettings();
		assertEquals(EMAIL, prefs.findPreference("account").getTitle());
		assertNotNull(prefs.findPreference("upgrade"));
		assertNull(prefs.findPreference("backup_sms_preferences_category"));
		assertNull(prefs.findPreference("backup_sms_now"));
		for (String key : new String[] { "snapshot_create", "snapshot_restore", "phone_migration_preferences_category",
				"transfer_from_here", "transfer_to_here", "uploads", "help", "about", "logout" })
			assertNotNull(key, prefs.findPreference(key));
	}
}
