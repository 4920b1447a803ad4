/*
 * Keeps the server's download reply blocked while the test opens the download's progress
 * notification, checks the cancel dialog and confirms it. Once the server is released, the
 * notification must go and no file may be left in Downloads.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.os.Environment;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.download.ui.DownloadCancelDialog;

import java.io.File;

import org.junit.Test;

/** Tapping the download's progress notification opens DownloadCancelDialog; Stop cancels the download. */
public class CancelDownloadTest extends UploadJob {
	@Test
	public void job() throws Exception {
		// A 1 MiB file keeps the download running long enough to be cancelled.
		serverPut("film.mp4", new byte[1 << 20]);
		signInToMenu();
		AbsListView list = list(1);
		synchronized (serverLock()) { // the server holds its answer until the Stop tap
			// Starts the download of the first row from the file list, which shows a progress
			// notification.
			select(list, string(com.torvoza.android.R.id.list_item_category), 0);
			Notification progress = notification(string(R.string.download_progress));
			// Opens the intent the notification would start when tapped.
			launch(shadowOf(progress.contentIntent).getSavedIntent());
			assertTrue(current instanceof DownloadCancelDialog);
			AlertDialog d = (AlertDialog) dialog();
			assertEquals(current.getString(R.string.cancel_download_dialog_msg, "film.mp4"), shadowOf(d).getMessage().toString());
			// Confirming is the Stop choice and closes the dialog activity.
			confirm();
			assertTrue(current.isFinishing());
		}
		// Each poll ticks the clock 700 ms, so the app's delayed work that withdraws the
		// notification can run.
		waitFor("the notification withdrawn", () -> tick(700) && notification(string(R.string.download_progress)) == null);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "film.mp4").exists());
	}
}
