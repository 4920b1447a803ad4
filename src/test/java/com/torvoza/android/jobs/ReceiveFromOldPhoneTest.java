package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.upload.functionality.Peer2PeerBackupActivity;
import com.torvoza.android.upload.functionality.SnapshotRestoreActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Both phones on this machine, the old one's server on loopback. The old phone shows its
 * code; Settings → "transfer to this phone", the code typed: the old phone is found by
 * mDNS. A token made from another address than the one the old phone sees gets the
 * authentication error; with the right one, "Start" brings the old phone's photo into
 * DCIM/Camera and its contacts to the contacts app, and the old phone hears /done.
 */
public class ReceiveFromOldPhoneTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		String card = contacts.cards.get("keyAlice") + "\n";
		File old = addMedia("100OLD", "IMG_9.jpg", jpeg(0x336699));
		signInToMenu();
		openSettings();
		Activity settings = current;
		tapPref("transfer_from_here");
		Activity oldPhone = follow(Peer2PeerBackupActivity.class);
		Matcher code = Pattern.compile("\\d{4}").matcher(((TextView) view(R.id.backup_p2p_code_instructions)).getText());
		assertTrue(code.find());

		current = settings;
		enterCode(code.group());
		Field found = SnapshotRestoreActivity.class.getDeclaredField("serviceEvent");
		found.setAccessible(true);
		for (int i = 0; i < 1000 && found.get(current) == null; i++)
			Thread.sleep(20); // not idling: the connection waits for the main looper
		setIp("127.0.0.2");
		waitFor("the error", () -> dialog().isShowing() && string(R.string.connection_error).equals(title(dialog())));
		assertEquals(string(R.string.swap_phones_authentication_error_message), String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(current.isFinishing());

		setIp("127.0.0.1");
		current = settings;
		while (nextStarted() != null) {
		}
		enterCode(code.group());
		waitFor("the choice", () -> dialog().isShowing() && string(R.string.what_to_restore).equals(title(dialog())));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the transfer", () -> dialog().isShowing() && string(R.string.snapshot_restore_success).equals(title(dialog())));
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + old.getName());
		assertArrayEquals(Files.readAllBytes(old.toPath()), Files.readAllBytes(camera.toPath()));
		assertEquals(card, vcardHandedOver());
		waitFor("the old phone's end", () -> oldPhone.isFinishing());
		assertEquals(string(R.string.backup_finished_successfuly), toast());
	}

	/** Settings → "transfer to this phone", the code typed, Continue. */
	void enterCode(String code) throws Exception {
		tapPref("transfer_to_here");
		follow(SnapshotRestoreActivity.class);
		AlertDialog d = (AlertDialog) dialog();
		assertEquals(string(R.string.type_the_4_digits_generated_by_your_old_phone), title(d));
		editText(d.getWindow().getDecorView()).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}
}
