/*
 * Adds three messages across two addresses, backs them up and then empties the fake SMS table. It
 * restores from the first backup row and waits for two notifications, one of which must report
 * success.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.bezeq.cloud.android.R;
import com.torvoza.android.pref.ui.SmsRestoreActivity;

import java.util.List;

import org.junit.Test;

/** The messages backed up, then lost; Settings → "restore messages" → the backup's row: they are back in the SMS provider. */
public class SmsRestoreTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addSms(1, "0501234567", 1000, "hello");
		addSms(2, "0507654321", 2000, "call me");
		addSms(1, "0501234567", 3000, "see you");
		signInToMenu();
		backUpSms();
		// Null selection and arguments delete every row, so only the restore can bring the
		// messages back.
		sms.db.delete("sms", null, null);
		installViewer("text/plain");
		tapPref("restore_sms");
		follow(SmsRestoreActivity.class);
		list(1).performItemClick(null, 0, 0);
		assertEquals(string(R.string.restore_in_progress), toast());
		waitFor("the restore notification", () -> UploadJob.notifications().size() == 2);
		assertTrue(UploadJob.notifications().contains(string(R.string.torvoza_download_successful)));
		// The expected list follows the dates 1000, 2000 and 3000, so the two threads are
		// interleaved.
		assertEquals(List.of("0501234567: hello", "0507654321: call me", "0501234567: see you"), messages());
	}
}
