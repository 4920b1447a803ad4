/*
 * Sends two device files to UploadSendRequestActivity as one SEND_MULTIPLE intent and picks My
 * Cloud, then walks the folder chooser by hand. Each intent that a screen starts for a result is
 * taken from its shadow and launched here, and returnResult hands each finished screen's result
 * back to the screen that started it. The upload is then checked on the server, both by file
 * contents and by the names listed in Inbox.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonElement;
import com.torvoza.android.files.ui.FolderChooser;
import com.torvoza.android.upload.ui.UploadSendRequestActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Two files shared from another app (SEND_MULTIPLE) go, through the destination dialog and the folder chooser, into a cloud folder. */
public class ShareToAppTest extends UploadJob {
	@Test
	public void job() throws Exception {
		String inbox = serverCreate("Inbox", 1);
		signInToMenu();
		byte[] a = "scan page one".getBytes(), b = "scan page two".getBytes();
		ArrayList<Uri> shared = new ArrayList<>();
		shared.add(Uri.fromFile(deviceFile("Pictures", "scan1.pdf", a)));
		shared.add(Uri.fromFile(deviceFile("Pictures", "scan2.pdf", b)));
		// setClass aims the intent straight at the upload screen, and EXTRA_STREAM carries both
		// file URIs in one list.
		Activity send = launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app(), UploadSendRequestActivity.class)
				.setType("application/pdf").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
		// The dialog is matched by its title, so another dialog that is showing is not taken for
		// the destination dialog.
		waitFor("the destination dialog", () -> dialog() != null && dialog().isShowing()
				&& string(R.string.select_upload_destination).equals(shadowOf(dialog()).getTitle().toString()));
		chooseItem("My Cloud");

		// Robolectric does not start activities itself, so the intent is launched here and kept
		// for routing the result back later.
		Intent rootIntent = shadowOf(send).getNextStartedActivityForResult().intent;
		Activity root = launch(rootIntent);
		assertTrue(root instanceof FolderChooser);
		AbsListView folders = find(root.getWindow().getDecorView());
		waitFor("folders listed", () -> folders.getCount() > 0);
		// A row is chosen when its string form contains "Inbox".
		for (int i = 0; i < folders.getCount(); i++)
			if (String.valueOf(folders.getItemAtPosition(i)).contains("Inbox"))
				folders.performItemClick(null, i, i);
		idle();
		Intent inboxIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		Activity chooser = launch(inboxIntent);
		click(R.id.select);
		// Results go back innermost first, from the Inbox chooser to the root chooser, then from
		// the root chooser to the send screen, which must then be finishing.
		returnResult(chooser, root, inboxIntent);
		returnResult(root, send, rootIntent);
		assertTrue(send.isFinishing());
		assertEquals(string(R.string.upload_started), toast());

		waitForServerFile("scan2.pdf", b);
		assertArrayEquals(a, serverFile("scan1.pdf"));
		// There are only two slots, so a third file in Inbox would throw out of bounds and fail
		// the test.
		String[] names = { "", "" };
		int n = 0;
		for (JsonElement e : listServer(inbox))
			names[n++] = e.getAsJsonObject().get("name").getAsString();
		assertEquals("scan1.pdf scan2.pdf", names[0] + " " + names[1]);
	}

	/** What a finished screen set as its result reaches the screen that started it. */
	static void returnResult(Activity child, Activity parent, Intent started) {
		ShadowActivity c = shadowOf(child);
		// The child must already have finished; its result code and intent go to the parent as the
		// reply to started, which has to be the intent the parent used.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started, c.getResultCode(), c.getResultIntent());
		idle();
	}
}
