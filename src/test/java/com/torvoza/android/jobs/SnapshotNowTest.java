/*
 * Seeds two contacts, two photos and one clip, then runs "create snapshot" twice from Settings.
 * The first run is tapped and stopped while the test holds UploadJob.serverLock(), and after it
 * ends the per-model snapshot folder must not exist. The second run, through snapshotNow, must
 * leave one snapshot whose properties and JSON agree on the counts, with the media bytes in the
 * cloud root and the vCard in "/.mobile_backup".
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Build;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.R;
import com.torvoza.android.upload.functionality.SnapshotBackup;
import com.torvoza.android.upload.functionality.SnapshotBackupActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Settings → "create snapshot" shows the counts while it works; Stop ends it with nothing
 * written. Again, to the end: the contacts' vCard in "/.mobile_backup", the camera media in the
 * cloud, and the snapshot listing them in "/.mobile_snapshot.v2/Android_MODEL".
 */
public class SnapshotNowTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		File p1 = addMedia("Camera", "IMG_1.jpg", jpeg(0x336699)), p2 = addMedia("Camera", "IMG_2.jpg", jpeg(0x993366));
		File v1 = addMedia("Camera", "VID_1.mp4", "a clip".getBytes());
		signInToMenu();
		openSettings();
		// follow moves current to the snapshot screen, so Settings is saved here and put back
		// before the second run.
		Activity settings = current;
		synchronized (UploadJob.serverLock()) {
			tapPref("snapshot_create");
			follow(SnapshotBackupActivity.class);
			assertEquals(string(R.string.calculating), ((TextView) view(R.id.photos_count)).getText().toString());
			click(R.id.button);
			assertTrue(current.isFinishing());
		}
		// SnapshotBackup.get() turning null marks the stopped run as over; checking the folder
		// before that could race it.
		waitFor("the stopped snapshot to end", () -> SnapshotBackup.get() == null);
		String folder = "/.mobile_snapshot.v2/Android_" + Build.MODEL;
		assertNull(serverFile(folder));

		current = settings;
		snapshotNow();
		List<JsonObject> snapshots = serverList(serverFile(folder));
		assertEquals(1, snapshots.size());
		assertTrue(snapshots.get(0).get("name").getAsString().matches("Android_\\d+_" + Build.MODEL));
		JsonObject counts = snapshots.get(0).getAsJsonObject("properties");
		// The joined counts are photos 2, videos 1 (VID_1.mp4) and contacts 2.
		assertEquals("2 1 2", counts.get("photos").getAsString() + " " + counts.get("videos").getAsString() + " " + counts.get("contacts").getAsString());
		JsonObject snapshot = JsonParser.parseString(serverText(snapshots.get(0))).getAsJsonObject();
		assertEquals(2, snapshot.getAsJsonArray("photos").size());
		assertEquals(1, snapshot.getAsJsonArray("videos").size());
		// Each media file is compared byte for byte with the cloud-root file of the same name.
		for (File f : new File[] { p1, p2, v1 })
			assertArrayEquals(Files.readAllBytes(f.toPath()), serverBytes(serverFile("/" + f.getName())));
		assertEquals(2, snapshot.getAsJsonObject("contacts").get("count").getAsInt());
		// The contacts fileid leads to the vCard, and its parentid leads to the folder, whose name
		// must be ".mobile_backup".
		JsonObject vcard = fileById(snapshot.getAsJsonObject("contacts").get("fileid").getAsString());
		assertEquals("/.mobile_backup", "/" + fileById(vcard.get("parentid").getAsString()).get("name").getAsString());
		// The vCard holds the two contacts' cards in the order they were added, each ending with a
		// newline.
		assertEquals(contacts.cards.get("keyAlice") + "\n" + contacts.cards.get("keyBob") + "\n", serverText(vcard));
	}
}
