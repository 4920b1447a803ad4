package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.widget.AbsListView;

import com.torvoza.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A document tapped in Files is downloaded to the cache and handed to a viewer app; without such an app, and for
 * a kind that can't be viewed, a toast says so and nothing is fetched.
 */
public class OpenDocumentTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its storage ready
		signInToMenu();
		byte[] text = "Shopping: milk, bread\n".getBytes(StandardCharsets.UTF_8);
		upload("list.txt", "text/plain", text, time(2024, 4, 1));
		upload("blob.xyz", "application/octet-stream", new byte[] { 1, 2, 3 }, time(2024, 4, 1));
		option(current, string(R.id.progress)); // refresh the Files screen shown first
		AbsListView files = grid(shown());
		waitForNames(files, "blob.xyz, list.txt");
		while (nextStarted() != null) {
		}

		files.performItemClick(files.getChildAt(0), 0, files.getItemIdAtPosition(0));
		assertEquals(string(R.string.file_cannot_be_viewed), toast());
		files.performItemClick(files.getChildAt(1), 1, files.getItemIdAtPosition(1));
		assertEquals(app().getString(R.string.file_cannot_be_viewed_mimetype, "text/plain"), toast());
		assertNull(nextStarted());

		installViewer("text/plain");
		files.performItemClick(files.getChildAt(1), 1, files.getItemIdAtPosition(1));
		Intent view = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		File saved = new File(view.getData().getPath());
		assertEquals(new File(app().getExternalCacheDir(), "list.txt"), saved);
		assertArrayEquals(text, Files.readAllBytes(saved.toPath()));
	}
}
