package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.torvoza.android.pref.ui.BackupContacts;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class C3ContactsBackupOnChargeTest extends BackupJobs {
	/**
	 * C3: plugging in the charger backs the contacts up (the manifest's receiver); plugging in again
	 * with the same contacts within 24 hours is skipped; after a new contact the next charge backs up
	 * again.
	 */
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		signInToMenu();
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		plugIn();
		waitFor("the first backup", () -> backups().size() == 1);
		assertTrue(backups().get(0).get("name").getAsString().endsWith("_2.vcard"));
		int queries = contacts.queries;
		plugIn();
		// the run has read the address book; wait for it to end
		java.lang.reflect.Field running = BackupContacts.class.getDeclaredField("IS_RUNNING");
		running.setAccessible(true);
		waitFor("the second run", () -> contacts.queries > queries && !((AtomicBoolean) running.get(null)).get());
		assertEquals(1, backups().size());
		addContact("Carol");
		plugIn();
		waitFor("the second backup", () -> backups().size() == 2);
		String vcard = new String(serverBytes(backups().get(1)), StandardCharsets.UTF_8);
		assertTrue(backups().get(1).get("name").getAsString().endsWith("_3.vcard"));
		assertTrue(vcard, vcard.contains("FN:Carol"));
	}

	void plugIn() {
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
	}

	List<JsonObject> backups() throws Exception {
		JsonObject folder = serverFile("/.mobile_backup");
		return folder == null ? List.of() : serverList(folder);
	}
}
