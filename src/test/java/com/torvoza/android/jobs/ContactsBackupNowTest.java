package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonObject;
import com.torvoza.android.pref.ui.BackupContacts;

import java.util.List;

import org.junit.Test;

/**
 * The manual contacts backup (BackupContacts.backupNow has no caller in the app; the test calls
 * it on the settings screen): a progress dialog while it works, a toast, and the address book's
 * vCard in "/.mobile_backup".
 */
public class ContactsBackupNowTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		signInToMenu();
		openSettings();
		ProgressDialog progress;
		synchronized (UploadJob.serverLock()) {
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
		assertEquals(contacts.cards.get("keyAlice") + "\n" + contacts.cards.get("keyBob") + "\n", serverText(files.get(0)));
	}
}
