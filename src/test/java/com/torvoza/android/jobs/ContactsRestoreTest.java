package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.bezeq.cloud.android.R;
import com.torvoza.android.pref.ui.BackupContacts;
import com.torvoza.android.pref.ui.ContactsRestoreActivity;

import java.util.List;

import org.junit.Test;

/**
 * ContactsRestoreActivity (nothing in the app starts it; the test does, from the settings) lists
 * the backups in "/.mobile_backup"; a row → "add to existing" hands the vCard to the contacts app
 * and keeps the address book; → "replace" empties it first.
 */
public class ContactsRestoreTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		String backup = contacts.cards.get("keyAlice") + "\n" + contacts.cards.get("keyBob") + "\n";
		signInToMenu();
		openSettings();
		new BackupContacts(current).backupNow();
		waitFor("the backup", () -> string(R.string.backup_success).equals(toast()));
		contacts.cards.remove("keyAlice");
		addContact("Carol");
		installViewer("text/x-vcard");
		launch(new ContactsRestoreActivity.Intent(current));
		assertTrue(text(list(1)).contains(app().getString(R.string.num_contacts, "2")));

		restore(AlertDialog.BUTTON_NEGATIVE, backup);
		assertEquals(List.of("keyBob", "keyCarol"), List.copyOf(contacts.cards.keySet()));
		restore(AlertDialog.BUTTON_POSITIVE, backup);
		assertTrue(contacts.cards.isEmpty());
	}

	/** Taps the backup's row, then the dialog's button; the vCard goes to the contacts app. */
	void restore(int button, String backup) throws Exception {
		while (nextStarted() != null) {
		}
		list(1).performItemClick(null, 0, 0);
		assertEquals(string(R.string.contacts_restore_warning), String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()));
		((AlertDialog) dialog()).getButton(button).performClick();
		assertEquals(backup, vcardHandedOver());
	}
}
