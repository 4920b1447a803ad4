package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class C1ContactsInSnapshotTest extends BackupJobs {
	/**
	 * C1: the automatic snapshot backs the contacts up first: their vCard goes to "/.mobile_backup"
	 * and the snapshot points at it. A new photo brings the next snapshot; the contacts are the same
	 * and backed up less than 24 hours ago, so that run skips them and the snapshot keeps the vCard.
	 */
	@Test
	public void job() throws Exception {
		addContact("Alice");
		addMedia("Camera", "IMG_1.jpg", jpeg(0x336699));
		signInWithBackup();
		JsonObject first = snapshot(1);
		List<JsonObject> vcards = serverList(serverFile("/.mobile_backup"));
		assertEquals(1, vcards.size());
		assertEquals(vcards.get(0).get("fileid"), first.getAsJsonObject("contacts").get("fileid"));
		assertEquals(contacts.cards.get("keyAlice") + "\n", new String(serverBytes(vcards.get(0)), StandardCharsets.UTF_8));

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
			JsonObject dir = serverFile(folder);
			List<JsonObject> files = dir == null ? List.of() : serverList(dir);
			if (files.size() != 1 || files.get(0).get("size").getAsLong() == 0)
				return false;
			s[0] = JsonParser.parseString(new String(serverBytes(files.get(0)), StandardCharsets.UTF_8)).getAsJsonObject();
			return s[0].getAsJsonArray("photos").size() == photos;
		});
		return s[0];
	}
}
