package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;

/**
 * The automatic snapshot backs the contacts up first, their vCard into "/.mobile_backup", and
 * points at it. A new photo brings the next snapshot; the same contacts, backed up under 24 hours
 * ago, are skipped by that run and the snapshot keeps the vCard.
 */
public class ContactsInSnapshotTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addMedia("Camera", "IMG_1.jpg", jpeg(0x336699));
		signInWithBackup();
		JsonObject first = snapshot(1);
		List<JsonObject> vcards = serverList(serverFile("/.mobile_backup"));
		assertEquals(1, vcards.size());
		assertEquals(vcards.get(0).get("fileid"), first.getAsJsonObject("contacts").get("fileid"));
		assertEquals(contacts.cards.get("keyAlice") + "\n", serverText(vcards.get(0)));

		addMedia("Camera", "IMG_2.jpg", jpeg(0x993366));
		JsonObject second = snapshot(2);
		assertEquals(1, serverList(serverFile("/.mobile_backup")).size());
		assertEquals(first.get("contacts"), second.get("contacts"));
	}

	/** The automatic snapshot once it lists this many photos. */
	JsonObject snapshot(int photos) throws Exception {
		String folder = "/.mobile_snapshot.v2/Android_" + Build.MODEL;
		JsonObject[] s = new JsonObject[1];
		waitFor("a snapshot of " + photos + " photos", () -> {
			UploadJob.tick(500); // the app looks at the MediaStore a little after it changes
			List<JsonObject> files = serverFile(folder) == null ? List.of() : serverList(serverFile(folder));
			if (files.size() != 1 || files.get(0).get("size").getAsLong() == 0)
				return false;
			s[0] = JsonParser.parseString(serverText(files.get(0))).getAsJsonObject();
			return s[0].getAsJsonArray("photos").size() == photos;
		});
		return s[0];
	}
}
