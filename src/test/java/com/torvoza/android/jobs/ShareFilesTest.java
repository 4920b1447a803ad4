/*
 * Uploads two text files through the Cloud helper, multi-selects both rows and shares them, then
 * checks the link three ways: the chooser text, the server's share listing and the archive that
 * the link downloads.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.torvoza.android.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** "Share link" on two files: a file collection is made on the server and its link (the files) offered. */
public class ShareFilesTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		long t = System.currentTimeMillis();
		cloud.file("0", "a.txt", "text/plain", t, "first".getBytes(StandardCharsets.UTF_8));
		cloud.file("0", "b.txt", "text/plain", t, "second".getBytes(StandardCharsets.UTF_8));
		signInToMenu();
		waitForRows("root", "a.txt", "b.txt");
		// Loops on nextStarted until it returns null, as openSettings does before its click, so a
		// start left over from signing in is not taken as the chooser.
		while (nextStarted() != null) {
		}

		select(string(R.string.share_link), "a.txt", "b.txt");
		Intent send = waitForChooser();
		// The URL is the text after the last space, so text ending in "… see LINK" gives "LINK";
		// the next assert rebuilds the whole text from it, so any other layout fails.
		String text = send.getStringExtra(Intent.EXTRA_TEXT), url = text.substring(text.lastIndexOf(' ') + 1);
		assertEquals(current.getString(R.string.share_link_text, string(R.string.file), url), text);

		// the server holds one shared collection with links to both files, and its link serves them
		JsonObject shared = rpc(cloud.token, "listShares").getAsJsonArray("shares").get(0).getAsJsonObject();
		// The first share listed is taken as the collection; its name must match the one in the
		// chooser subject.
		assertEquals(101, shared.get("type").getAsInt());
		assertEquals(current.getString(R.string.share_link_subject_file, shared.get("name").getAsString()), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared item's fileid is passed as parentid, so totalcount counts what it holds: 2,
		// one per shared file.
		assertEquals(2, rpc(cloud.token, "listFiles", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid",
				shared.get("fileid").getAsString()).get("totalcount").getAsInt());
		// get returns {status, body}; the body of a 200 reply is read as a zip.
		Object[] got = get(url);
		assertEquals(200, got[0]);
		Map<String, String> files = new TreeMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) got[1]))) {
			// readAllBytes reads only the current entry, and the TreeMap keys each entry by name.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				files.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(2, files.size());
		for (Map.Entry<String, String> e : files.entrySet()) // entries are named as the collection's links
			assertTrue(e.toString(), e.getKey().endsWith("a.txt") ? e.getValue().equals("first") : e.getKey().endsWith("b.txt") && e.getValue().equals("second"));
	}
}
