/*
 * Fills a fake MediaStore with one camera photo and one picture in Download, turns on Wi-Fi-only
 * auto-upload and waits for the camera photo. It then adds a second camera photo and signals the
 * change. It checks that the new photo is uploaded, the Download picture is not, and both camera
 * uploads end in the backup history.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.provider.MediaStore;

import com.torvoza.android.upload.functionality.UploadService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** With backup on, the camera's photos already there and the ones taken later reach the cloud. */
public class CameraBackupTest extends UploadJob {
	@Test
	public void job() throws Exception {
		Robolectric.setupContentProvider(BackupJobs.MediaProvider.class, MediaStore.AUTHORITY);
		network(ConnectivityManager.TYPE_WIFI);
		byte[] first = "first shot from the camera".getBytes(), second = "second shot from the camera".getBytes();
		BackupJobs.addMedia("Camera", "IMG_0001.jpg", first);
		android.content.ContentValues outside = new android.content.ContentValues(); // a picture outside DCIM: never backed up
		outside.put(MediaStore.MediaColumns.DATA, deviceFile("Download", "not_camera.jpg", first).getPath());
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, outside);
		signInToMenu();
		// Auto-upload is set to Wi-Fi only, which the Wi-Fi network set above allows.
		setUpAutoUpload(com.bezeq.cloud.android.R.id.wifi_only);
		waitForServerFile("IMG_0001.jpg", first);

		BackupJobs.addMedia("Camera", "IMG_0002.jpg", second);
		app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null); // as the MediaStore does
		// tick always advances the clock before the comparison, so each poll also runs the app's
		// scheduled work.
		waitFor("the new shot sent", () -> tick(1000) && java.util.Arrays.equals(second, serverFile("IMG_0002.jpg")));
		// Checked only after the second shot arrived, so the scan has already passed over the
		// Download picture.
		assertTrue(serverFile("not_camera.jpg") == null);
		// Done means the pending queue is empty and the history holds both camera shots, IMG_0001
		// and IMG_0002.
		waitFor("both in the backup history", () -> UploadService.get().getBackups().isEmpty() && UploadService.get().getBackupsHistory().size() == 2);
	}
}
