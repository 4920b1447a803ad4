package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonElement;
import com.torvoza.android.pref.ui.SnapshotChooserActivity;
import com.torvoza.android.pref.ui.SnapshotModelChooserActivity;
import com.torvoza.android.upload.functionality.SnapshotRestoreActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * A snapshot made, then the phone's photo changed, its clip and contacts gone, another photo gone from the
 * phone and the cloud; Settings → "restore snapshot" → (the only model goes straight on) the snapshot's row
 * with its counts → Start: the progress screen (rebuilt once while the restore runs), then the media left in
 * the cloud back in DCIM/Camera and the vCard handed to the contacts app, the result shown on the live screen only.
 */
public class SnapshotRestoreTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		String card = contacts.cards.get("keyAlice") + "\n";
		File photo = addMedia("Camera", "IMG_1.jpg", jpeg(0x336699)), clip = addMedia("Camera", "VID_1.mp4", "a clip".getBytes());
		File gone = addMedia("Camera", "IMG_2.jpg", jpeg(0x993366));
		byte[] photoBytes = Files.readAllBytes(photo.toPath()), clipBytes = Files.readAllBytes(clip.toPath());
		signInToMenu();
		openSettings();
		snapshotNow();
		Files.write(photo.toPath(), "edited".getBytes()); // a different size: the snapshot's copy replaces it
		clip.delete();
		gone.delete();
		for (JsonElement f : UploadJob.call("searchFiles", "parentid=0").getAsJsonArray("files"))
			if (gone.getName().equals(f.getAsJsonObject().get("name").getAsString()))
				UploadJob.call("removeFile", "fileid=" + f.getAsJsonObject().get("fileid").getAsString());
		contacts.cards.clear();

		tapPref("snapshot_restore");
		follow(SnapshotModelChooserActivity.class);
		list(1);
		follow(SnapshotChooserActivity.class);
		String row = text(list(1));
		assertTrue(row, row.contains(string(R.string.photos) + ": 2 " + string(R.string.videos) + ": 1\n" + string(R.string.contacts) + ": 1"));
		list(1).performItemClick(null, 0, 0);
		assertEquals(string(R.string.what_to_restore), title(dialog()));
		Activity first;
		synchronized (UploadJob.serverLock()) {
			((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			first = follow(SnapshotRestoreActivity.class);
			assertEquals(string(R.string.restore), current.getActionBar().getTitle());
			first.finish(); // the screen rebuilt while the restore runs: the first one is destroyed
			launch(new SnapshotRestoreActivity.Intent(app()));
		}
		assertEquals(card, vcardHandedOver());
		waitFor("the restore", () -> dialog().isShowing() && string(R.string.snapshot_restore_success).equals(title(dialog())));
		assertEquals(string(R.string.snapshot_contacts_restore_msg), String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c != first && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			assertNotSame("a dialog on the destroyed screen", first, c);
		}
		assertArrayEquals(photoBytes, Files.readAllBytes(photo.toPath()));
		assertArrayEquals(clipBytes, Files.readAllBytes(clip.toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
		assertFalse(gone.exists());
	}
}
