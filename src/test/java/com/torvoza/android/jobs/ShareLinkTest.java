package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;

import com.fenvilix.torvoza.api.fs.FileId;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** "Share link" on a file: the server makes a public link, the chooser offers it, the link serves the file. */
public class ShareLinkTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String id = cloud.file("0", "report.txt", "text/plain", System.currentTimeMillis(), "hello".getBytes(StandardCharsets.UTF_8));
		signInToMenu();
		waitForRows("root", "report.txt");
		while (nextStarted() != null) {
		}

		select(string(R.string.share_link), "report.txt");
		Intent send = waitForChooser();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(current.getString(R.string.share_link_subject_file, "report.txt"), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT), url = text.substring(text.lastIndexOf(' ') + 1);
		assertEquals(current.getString(R.string.share_link_text, string(R.string.file), url), text);

		Object[] got = get(url);
		assertEquals(200, got[0]);
		assertEquals("hello", new String((byte[]) got[1], StandardCharsets.UTF_8));
		assertEquals("report.txt", rpc(cloud.token, "listShares").getAsJsonArray("shares").get(0).getAsJsonObject().get("name").getAsString());
		// the session saved after sharing loads again, with the link in it
		assertTrue(DbHelper.loadSession().getUser().listPublicLinks().contains(new FileId(id, cloud.svc, cloud.dev)));
	}
}
