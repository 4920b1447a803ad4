/*
 * The shared file is set up directly on the server, through a Cloud session and the enableShare
 * call, and its link must answer 200 before the app is used. After the link is disabled from the
 * file's menu, four places are checked: the link no longer answers 200, the server lists no
 * shares, the session's public links lack the file, and its actions no longer offer disabling.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.fenvilix.torvoza.api.fs.FileId;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** "Disable link" on a shared file, confirmed: the server drops the link, which stops serving. */
public class DisableLinkTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String id = cloud.file("0", "plan.txt", "text/plain", System.currentTimeMillis(), "secret".getBytes(StandardCharsets.UTF_8));
		String url = rpc(cloud.token, "enableShare", "deviceid", cloud.dev, "serviceid", cloud.svc, "fileid", id).get("url").getAsString();
		assertEquals(200, get(url)[0]);
		signInToMenu();
		waitForRows("root", "plan.txt");

		select(string(R.string.share_link_disable), "plan.txt");
		assertEquals(current.getString(R.id.ten_sec_back, "plan.txt"), shadowOf((AlertDialog) dialog()).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("link disabled", () -> string(R.string.link_disabled).equals(toast()));

		assertNotEquals(200, get(url)[0]);
		assertEquals(0, rpc(cloud.token, "listShares").getAsJsonArray("shares").size());
		assertFalse(DbHelper.loadSession().getUser().listPublicLinks().contains(new FileId(id, cloud.svc, cloud.dev)));
		assertFalse(actions("plan.txt").contains(string(R.string.share_link_disable)));
	}

	/**
	 * Reads the dialog's message through Robolectric's shadow without a static import.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
