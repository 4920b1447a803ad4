package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.torvoza.android.pref.ui.BackupContacts;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Plugging in the charger backs the contacts up (the manifest's receiver) and sets the next look
 * 24 hours on; plugging in again with the same contacts within 24 hours is skipped; after a new
 * contact the next charge backs up again.
 */
public class ContactsBackupOnChargeTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		signInToMenu();
		UploadJob.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
		plugIn();
		assertEquals(1, backups().size());
		assertTrue(backups().get(0).get("name").getAsString().endsWith("_2.vcard"));
		assertEquals(SystemClock.uptimeMillis() + BackupContacts.AUTO_BACKUP_TIME_DELTA,
				shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis(), 60000);
		plugIn();
		assertEquals(1, backups().size());
		addContact("Carol");
		plugIn();
		assertEquals(2, backups().size());
		assertTrue(backups().get(1).get("name").getAsString().endsWith("_3.vcard"));
		assertTrue(serverText(backups().get(1)).contains("FN:Carol"));
	}

	/** Connects the charger; waits for the run it starts to read the contacts and end. */
	void plugIn() throws Exception {
		int queries = contacts.queries;
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Field running = BackupContacts.class.getDeclaredField("IS_RUNNING");
		running.setAccessible(true);
		waitFor("the backup run", () -> contacts.queries > queries && !((AtomicBoolean) running.get(null)).get());
	}

	List<JsonObject> backups() throws Exception {
		return serverFile("/.mobile_backup") == null ? List.of() : serverList(serverFile("/.mobile_backup"));
	}
}
