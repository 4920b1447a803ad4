package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.R;
import com.torvoza.android.upload.functionality.SnapshotBackup;
import com.torvoza.android.upload.functionality.SnapshotBackupActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class N1SnapshotNowTest extends BackupJobs {
	/**
	 * N1 (with C1): Settings → "create snapshot" shows the counts while it works; Stop ends it with
	 * nothing written. Again, to the end: the contacts' vCard in "/.mobile_backup", the camera
	 * media in the cloud, and the snapshot listing them in "/.mobile_snapshot.v2/Android_MODEL".
	 */
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addContact("Bob");
		File p1 = addMedia("Camera", "IMG_1.jpg", jpeg(0x336699)), p2 = addMedia("Camera", "IMG_2.jpg", jpeg(0x993366));
		File v1 = addMedia("Camera", "VID_1.mp4", "not really a clip".getBytes(StandardCharsets.UTF_8));
		signInToMenu();
		openSettings();
		Activity settings = current;
		synchronized (serverState()) {
			tapPref("snapshot_create");
			follow(SnapshotBackupActivity.class);
			assertEquals(string(R.string.calculating), ((TextView) view(R.id.photos_count)).getText().toString());
			click(R.id.button);
			assertTrue(current.isFinishing());
		}
		waitFor("the stopped snapshot to end", () -> SnapshotBackup.get() == null);
		assertNull(serverFile("/.mobile_snapshot.v2/Android_" + Build.MODEL));

		current = settings;
		tapPref("snapshot_create");
		follow(SnapshotBackupActivity.class);
		waitFor("the success dialog", () -> dialog() != null && dialog().isShowing()
				&& string(R.string.snapshot_backup_successful).equals(title(dialog())));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(current.isFinishing());

		List<JsonObject> snapshots = serverList(serverFile("/.mobile_snapshot.v2/Android_" + Build.MODEL));
		assertEquals(1, snapshots.size());
		JsonObject snapshotFile = snapshots.get(0);
		assertTrue(snapshotFile.get("name").getAsString().matches("Android_\\d+_" + Build.MODEL));
		JsonObject snapshot = JsonParser.parseString(new String(serverBytes(snapshotFile), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject counts = snapshotFile.getAsJsonObject("properties");
		assertEquals("2 1 2", counts.get("photos").getAsString() + " " + counts.get("videos").getAsString() + " " + counts.get("contacts").getAsString());
		assertEquals(2, snapshot.getAsJsonArray("photos").size());
		assertEquals(1, snapshot.getAsJsonArray("videos").size());
		for (File f : new File[] { p1, p2, v1 })
			assertArrayEquals(Files.readAllBytes(f.toPath()), serverBytes(serverFile("/" + f.getName())));
		assertEquals(2, snapshot.getAsJsonObject("contacts").get("count").getAsInt());
		String vcard = new String(serverBytes(fileById(snapshot.getAsJsonObject("contacts").get("fileid").getAsString())), StandardCharsets.UTF_8);
		assertTrue(vcard, vcard.contains("FN:Alice") && vcard.contains("FN:Bob"));
	}
}
