/*
 * Runs three uploads and checks the notification each one leaves behind: a running upload that
 * later completes, an upload started while the network is set to -1, and an upload into the folder
 * made at the start after the server has removed that folder. Each step waits for a notification
 * by its title, then reads its flags, its text or the intent behind its content intent. The order
 * matters, because later.txt is still queued when the network comes back, and its bytes are what
 * the server is checked for at the end.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.EmptyActivity;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.upload.ui.UploadsActivity;

import org.junit.Test;

/** An upload shows its progress, then "uploads complete"; a waiting upload "pending" with the reason; a vanished folder "destination not available". */
public class UploadNotificationsTest extends UploadJob {
	@Test
	public void job() throws Exception {
		String trip = serverCreate("Trip", 1);
		MenuActivity menu = signInToMenu();
		synchronized (serverLock()) { // the upload stays running while the server holds its answers
			uploadFromDevice(deviceFile("Documents", "plan.txt", "plan".getBytes()));
			waitFor("progress", () -> notification(current.getString(R.string.uploading, "plan.txt")) != null);
			// This is checked inside the lock, since once the lock is released the upload can
			// finish and the progress notification can be replaced.
			assertTrue((notification(current.getString(R.string.uploading, "plan.txt")).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		}
		waitFor("complete", () -> notification(string(R.string.upload_completed)) != null);
		// Launching the completed notification's saved intent must land on UploadsActivity with
		// its second action-bar navigation item (index 1) selected.
		launch(shadowOf(notification(string(R.string.upload_completed)).contentIntent).getSavedIntent());
		assertTrue(current instanceof UploadsActivity);
		assertEquals(1, current.getActionBar().getSelectedNavigationIndex());

		// launch left current on UploadsActivity, so it is set back to the menu to start the next
		// uploads from there.
		current = menu;
		network(-1);
		uploadFromDevice(deviceFile("Documents", "later.txt", "later".getBytes()));
		waitFor("pending", () -> notification(string(R.string.upload_pending)) != null);
		Notification pending = notification(string(R.string.upload_pending));
		assertEquals(string(R.string.upload_delay_reason_no_connactivity), pending.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(UploadsActivity.class.getName(), shadowOf(pending.contentIntent).getSavedIntent().getComponent().getClassName());

		// This clicks each row whose text contains "Trip", the folder created at the start, and
		// idle lets that click be handled before tickets.txt is uploaded.
		AbsListView list = list(1);
		for (int i = 0; i < list.getCount(); i++)
			if (String.valueOf(list.getItemAtPosition(i)).contains("Trip"))
				list.performItemClick(null, i, i);
		idle();
		uploadFromDevice(deviceFile("Documents", "tickets.txt", "tickets".getBytes()));
		// recurse=1 is needed because the server's removeFile refuses a folder that still has
		// children.
		call("removeFile", "recurse=1&fileid=" + trip);
		// Wi-Fi and 80% battery clear the connectivity and battery reasons, so the missing
		// destination is the only reason left to show.
		network(ConnectivityManager.TYPE_WIFI);
		battery(80, 0);
		// This polls because the pending notification can first show another reason before the
		// destination check fails.
		waitFor("destination not available", () -> {
			Notification n = notification(string(R.string.upload_pending));
			return n != null && string(R.string.destination_not_available).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		// Unlike the no-connectivity case, the pending notification for a missing destination
		// opens EmptyActivity.
		assertEquals(EmptyActivity.class.getName(),
				shadowOf(notification(string(R.string.upload_pending)).contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(java.util.Arrays.equals("later".getBytes(), serverFile("later.txt")));
	}
}
