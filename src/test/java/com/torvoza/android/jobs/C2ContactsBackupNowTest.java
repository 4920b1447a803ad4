package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonObject;
import com.torvoza.android.pref.ui.BackupContacts;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class C2ContactsBackupNowTest extends BackupJobs {
	/**
	 * C2: the manual contacts backup. Nothing in the app calls BackupContacts.backupNow, so the test
	 * does, on the settings screen: a progress dialog while it works, then a toast, and the vCard of
	 * the address book in "/.mobile_backup".
	 */
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		signInToMenu();
		openSettings();
		ProgressDialog progress;
		synchronized (serverState()) {
			new BackupContacts(current).backupNow();
			idle();
			progress = (ProgressDialog) dialog();
			assertTrue(progress.isShowing());
			assertEquals(string(R.string.backup_in_progress), shadowOf(progress).getMessage().toString());
		}
		waitFor("the result toast", () -> string(R.string.backup_success).equals(toast()));
		assertFalse(progress.isShowing());
		List<JsonObject> files = serverList(serverFile("/.mobile_backup"));
		assertEquals(1, files.size());
		assertTrue(files.get(0).get("name").getAsString().matches("\\d+_2\\.vcard"));
		String vcard = new String(serverBytes(files.get(0)), StandardCharsets.UTF_8);
		assertEquals(contacts.cards.get("keyAlice") + "\n" + contacts.cards.get("keyBob") + "\n", vcard);
	}
}
