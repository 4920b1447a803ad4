/*
 * Has another user share an album holding a folder with this account, read-only. It then removes
 * this account from the share through the shared-folders list. The test checks the confirmation
 * message, the toast, the empty list, and that the share is gone both on the server and in the
 * stored session.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;

import org.junit.Test;

/** A folder another user shares with me; "Remove me from share", confirmed: I leave the share on the server. */
public class RemoveMeTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signUp("owner@example.org", "owner pw");
		Cloud owner = new Cloud("owner@example.org", "owner pw");
		String folder = owner.folder("0", "Holiday");
		String albumid = rpc(owner.token, "createAlbum", "name", "Holiday", "albumtype", "1").getAsJsonObject("album").get("albumid").getAsString();
		rpc(owner.token, "addAlbumFile", "albumid", albumid, "deviceid", owner.dev, "serviceid", owner.svc, "fileid", folder);
		// The read-only share to EMAIL is what puts Holiday into this account's shared-with-me
		// list.
		rpc(owner.token, "addAlbumShare", "albumid", albumid, "email", EMAIL, "perms", "readonly");

		signInToMenu();
		// The shared-folders row is waited for, not assumed, because it shows up in the menu only
		// after loading.
		waitFor("shared folders row", () -> rows().contains(string(R.string.collaborated_folders)));
		tapRow(string(R.string.collaborated_folders));
		waitForRows("shared with me", "Holiday");

		select(string(R.id.durationTextView), "Holiday");
		// The confirmation message is formatted with the folder's name.
		assertEquals(current.getString(R.id.prev, "Holiday"), String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()));
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitFor("removed", () -> string(R.id.next).equals(toast()));
		waitForRows("no shared folder");

		// Asked as the owner, the album has no shares left.
		assertEquals(0, rpc(owner.token, "listAlbumShares", "albumid", albumid).getAsJsonArray("shares").size());
		// The locally stored session's user has no shared albums left either.
		assertTrue(DbHelper.loadSession().getUser().listSharedAlbums().isEmpty());
	}
}
