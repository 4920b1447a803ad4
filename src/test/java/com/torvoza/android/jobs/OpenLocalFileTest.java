package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.fenvilix.torvoza.api.entity.LocalFileEntity;
import com.torvoza.android.content.functionality.ContentUtilNew;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A file on the phone is handed to a viewer app with its MIME type, or as any type when no app takes that type.
 * Only the old timeline (PhotosTimelineFragment, which nothing starts) lists phone files, so the app's routing is
 * called here from the menu screen.
 */
public class OpenLocalFileTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		File photo = new File(app().getFilesDir(), "local.jpg");
		Files.write(photo.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff });
		while (nextStarted() != null) {
		}

		ContentUtilNew.view(current, new LocalFileEntity(photo));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(photo), view.getData());
		assertEquals("*/*", view.getType());

		installViewer("image/*");
		ContentUtilNew.view(current, new LocalFileEntity(photo));
		view = nextStarted();
		assertEquals(Uri.fromFile(photo), view.getData());
		assertEquals("image/jpeg", view.getType());
	}
}
