package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.torvoza.android.R;
import com.torvoza.android.pref.ui.PreferencesAboutUs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Send feedback asks whether to attach the logs: yes collects them into a file and opens the e-mail chooser
 * with it (a host without logcat gives no file: a toast says so, and the mail goes without); no opens it without.
 */
public class FeedbackTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		openSettings();
		clickPreference("about");
		follow(PreferencesAboutUs.class);

		clickPreference("send feedback");
		assertEquals(string(R.string.attach_logs_question), String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent mail = waitForChooser();
		assertFeedbackMail(mail);
		Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		if (logs != null || new File("/system/bin/logcat").exists()) // the log file: device info, then the log
			assertTrue(Files.readString(new File(logs.getPath()).toPath()).contains("Email: " + EMAIL));
		else
			assertEquals(string(R.string.failed_to_attach_logs), toast());

		clickPreference("send feedback");
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		mail = waitForChooser();
		assertFeedbackMail(mail);
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private static void assertFeedbackMail(Intent mail) {
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { string(R.string.send_feedback_to) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(string(R.string.send_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
