package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.torvoza.android.pref.ui.BackupContacts;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class C3ContactsBackupOnChargeTest extends BackupJobs {
	/**
	 * C3: plugging in the charger backs the contacts up (the manifest's receiver); plugging in again
	 * with the same contacts within 24 hours is skipped (the next look is set 24 hours on); after a new contact the next charge backs up
	 * again.
	 */
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		signInToMenu();
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		plugIn();
		assertEquals(1, backups().size());
		assertTrue(backups().get(0).get("name").getAsString().endsWith("_2.vcard"));
		// the next look is due in 24 hours
		assertEquals(SystemClock.uptimeMillis() + BackupContacts.AUTO_BACKUP_TIME_DELTA,
				shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis(), 60000);
		plugIn();
		assertEquals(1, backups().size());
		addContact("Carol");
		plugIn();
		assertEquals(2, backups().size());
		String vcard = new String(serverBytes(backups().get(1)), StandardCharsets.UTF_8);
		assertTrue(backups().get(1).get("name").getAsString().endsWith("_3.vcard"));
		assertTrue(vcard, vcard.contains("FN:Carol"));
	}

	/** Connects the charger and waits for the backup run it starts to read the contacts and end. */
	void plugIn() throws Exception {
		int queries = contacts.queries;
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		java.lang.reflect.Field running = BackupContacts.class.getDeclaredField("IS_RUNNING");
		running.setAccessible(true);
		waitFor("the backup run", () -> contacts.queries > queries && !((AtomicBoolean) running.get(null)).get());
	}

	List<JsonObject> backups() throws Exception {
		JsonObject folder = serverFile("/.mobile_backup");
		return folder == null ? List.of() : serverList(folder);
	}
}
