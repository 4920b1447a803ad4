package com.torvoza.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.bezeq.cloud.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** "new photo" runs the camera app into the file the app names, and that photo is uploaded; a video the camera leaves only in the MediaStore is found there. */
public class CaptureUploadTest extends UploadJob {
	/** The MediaStore also answers the platform's scan of a camera's output file (its uri is kept as it is). */
	public static class Media extends BackupJobs.MediaProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	@Test
	public void job() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		installHandler(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		signInToMenu();

		byte[] photo = "jpeg bytes from the camera".getBytes();
		option(string(com.torvoza.android.R.id.list_item_action));
		chooseItem(string(R.string.capture_new_photo));
		Intent camera = shadowOf(current).getNextStartedActivityForResult().intent;
		File out = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(out.getName(), out.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Files.write(out.toPath(), photo); // the camera app saves the shot there
		shadowOf(current).receiveResult(camera, Activity.RESULT_OK, null);
		waitForServerFile(out.getName(), photo);

		byte[] clip = "mp4 bytes from the camera".getBytes();
		option(string(com.torvoza.android.R.id.list_item_action));
		chooseItem(string(R.string.capture_new_video));
		camera = shadowOf(current).getNextStartedActivityForResult().intent;
		assertTrue(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().endsWith(".mp4"));
		BackupJobs.addMedia("Camera", "VID_0001.mp4", clip); // this camera ignores EXTRA_OUTPUT
		Uri row = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(current).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(row));
		waitForServerFile("VID_0001.mp4", clip);
	}
}
