package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torvoza.android.ExternalLinkOpener;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** A shared link opened on the phone goes (by the manifest's filter) to ExternalLinkOpener, which shows its token. */
public class IncomingLinkTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String id = cloud.file("0", "note.txt", "text/plain", System.currentTimeMillis(), "hi".getBytes(StandardCharsets.UTF_8));
		String url = rpc(cloud.token, "enableShare", "deviceid", cloud.dev, "serviceid", cloud.svc, "fileid", id).get("url").getAsString();
		// Index 2 is the third path segment of the link.
		String token = Uri.parse(url).getPathSegments().get(2);
		signInToMenu();

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudshare://share/" + token)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo to = app().getPackageManager().resolveActivity(link, 0);
		assertEquals(ExternalLinkOpener.class.getName(), to.activityInfo.name);
		// The resolved class is set explicitly, so the launch goes to exactly the activity the
		// filter picked.
		launch(link.setClassName(app(), to.activityInfo.name));
		assertEquals("Handling link. sharetoken: " + token, toast());
		assertTrue(current.isFinishing());
	}
}
