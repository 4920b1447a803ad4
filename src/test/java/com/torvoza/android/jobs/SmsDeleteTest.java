/*
 * Backs up one message, opens the restore screen and deletes its only row with the multi-select
 * Delete action and the confirmation. It then waits until both the server folder and the list
 * adapter are empty.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.pref.ui.SmsRestoreActivity;

import org.junit.Test;

/** Settings → "restore messages" → select the backup's row → Delete: the file is gone from "/.sms_backup". */
public class SmsDeleteTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addSms(1, "0501234567", 1000, "hello");
		signInToMenu();
		backUpSms();
		tapPref("restore_sms");
		follow(SmsRestoreActivity.class);
		AbsListView l = list(1);
		// Exactly one backup exists before the delete, so the empty state waited for below can
		// only come from it.
		assertEquals(1, serverList(serverFile("/.sms_backup")).size());
		UploadJob.select(l, string(R.string.delete), 0);
		UploadJob.confirm();
		waitFor("the backup removed", () -> serverList(serverFile("/.sms_backup")).isEmpty() && l.getAdapter().getCount() == 0);
	}
}
