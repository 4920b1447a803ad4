/*
 * Adds one contact and one camera photo, then signs in with backup on. It polls the snapshot
 * folder on the server until its single file has content. Then it checks that file's name, its
 * counts and the JSON it holds against the device's photo and vCard.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/**
 * With backup turned on, once the camera's photo is backed up the automatic snapshot is written:
 * named after today's midnight, listing the photo by its cloud id, and the contacts' vCard.
 */
public class AutoSnapshotTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		File photo = addMedia("Camera", "IMG_1.jpg", jpeg(0x336699));
		signInWithBackup();
		String folder = "/.mobile_snapshot.v2/Android_" + Build.MODEL;
		// The file must be listed and also have a size above zero, so the checks below only run
		// once the snapshot's body has been written.
		waitFor("the automatic snapshot", () -> serverFile(folder) != null && serverList(serverFile(folder)).size() == 1
				&& serverList(serverFile(folder)).get(0).get("size").getAsLong() > 0);
		JsonObject file = serverList(serverFile(folder)).get(0);
		// The name uses local midnight of the current day. At 14:35, clearing every field below
		// the hour gives the millis of 00:00:00.000 that day.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals("Android_" + midnight.getTimeInMillis() + "_" + Build.MODEL, file.get("name").getAsString());
		JsonObject counts = file.getAsJsonObject("properties");
		// The properties count one photo, no videos and one contact, matching what was placed on
		// the device.
		assertEquals("1 0 1", counts.get("photos").getAsString() + " " + counts.get("videos").getAsString() + " " + counts.get("contacts").getAsString());
		JsonObject snapshot = JsonParser.parseString(serverText(file)).getAsJsonObject();
		// The snapshot lists photos by cloud file id. That id is resolved back to the uploaded
		// file, whose name and bytes must match the original.
		JsonObject cloudPhoto = fileById(snapshot.getAsJsonArray("photos").get(0).getAsString());
		assertEquals(photo.getName(), cloudPhoto.get("name").getAsString());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), serverBytes(cloudPhoto));
		// The contacts entry points at a file holding Alice's vCard followed by one newline.
		assertEquals(contacts.cards.get("keyAlice") + "\n", serverText(fileById(snapshot.getAsJsonObject("contacts").get("fileid").getAsString())));
	}
}
