/*
 * Puts the account on a business plan and shares one folder through the add-collaborators dialog,
 * using a fake contacts provider and picker. The share is then checked on the server (album, its
 * root folder, the sharee) and in the saved session. Four more sharees are added through the
 * server, bringing the folder to five. Adding a sixth contact in the edit dialog must raise the
 * limit dialog and leave the server count at five, and Settings must offer no upgrade.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import server.TestAccounts;

/**
 * With a business plan, "Add collaborators" on a folder: a contact's e-mail is picked and the folder shared with
 * it (album, file, share on the server); "Edit collaborators" lists the sharees, and one more than the server allows
 * gives the user-limit dialog. (With only that plan, Settings offers no upgrade.)
 */
public class CollaboratorsTest extends SharingJobBase {
	/** The phone's contacts for this test: id, name, e-mail. */
	static final String[][] CONTACTS = { { "7", "Fran Friend", "friend@example.org" }, { "8", "Sam Sixth", "sixth@example.org" } };

	/**
	 * Answers contact and e-mail queries from CONTACTS, building each row to the projection the
	 * app asks for.
	 */
	public static class Contacts extends BackupJobs.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Tells e-mail lookups apart from plain contact lookups by the URI prefix.
			boolean emails = uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString());
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] contact : CONTACTS)
				if (args[0].equals(emails && selection.startsWith(ContactsContract.CommonDataKinds.Email.DATA1) ? contact[2] : contact[0])) {
					// Each requested column gets the name, the e-mail, a null photo id, or the id
					// as the fallback. A projection of _ID and DISPLAY_NAME for id 7 gives the row
					// "7", "Fran Friend".
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++)
						row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? contact[1]
								: projection[i].equals(ContactsContract.CommonDataKinds.Email.DATA1) ? contact[2]
								: projection[i].equals(ContactsContract.Contacts.PHOTO_ID) ? null : contact[0];
					c.addRow(row);
				}
			// A query matching no contact returns an empty cursor with the requested columns.
			return c;
		}
	}

	@Test
	public void job() throws Exception {
		// Sets the business plan that the collaborator options and the missing upgrade entry
		// depend on.
		TestAccounts.setPlan(EMAIL, "POGOBIZ-TEAM", 0);
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		cloud.folder("0", "Team");
		signInToMenu();
		// Registers the provider before the picker is used, so contact lookups reach CONTACTS.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		waitForRows("root", "Team");

		select(string(R.string.add_collaborators), "Team");
		Dialog share = dialogWith(R.id.email_list_view);
		// Contact 0 is Fran Friend, whose e-mail is expected on the server below.
		pickContact(share, 0);
		ListView sharees = (ListView) share.findViewById(R.id.email_list_view);
		// The row's name is filled in asynchronously from the contact lookup.
		waitFor("contact's name shown", () -> "Fran Friend".equals(
				((TextView) sharees.getAdapter().getView(0, null, sharees).findViewById(R.id.list_item_primary)).getText().toString()));
		((AlertDialog) share).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("shared", () -> string(R.id.add_email).equals(toast()));

		// Sharing a folder leaves an owner album on the server whose root is that folder.
		JsonObject album = rpc(cloud.token, "listOwnerAlbums").getAsJsonArray("albums").get(0).getAsJsonObject();
		String albumid = album.get("albumid").getAsString();
		assertEquals("Team", album.getAsJsonObject("root").get("name").getAsString());
		JsonArray shares = rpc(cloud.token, "listAlbumShares", "albumid", albumid).getAsJsonArray("shares");
		assertEquals("friend@example.org", shares.get(0).getAsJsonObject().getAsJsonObject("user").get("email").getAsString());
		// The locally saved session also holds the new album.
		assertEquals("Team", DbHelper.loadSession().getUser().listOwnerAlbums().get(0).getRoot().getName()); // the saved session

		// four more sharees from elsewhere bring the folder to the server's limit (5)
		rpc(cloud.token, "addAlbumShare", "albumid", albumid, "email", "b@example.org;c@example.org;d@example.org;e@example.org", "perms", "readonly");
		select(string(R.string.edit_collaborators), "Team");
		Dialog edit = dialogWith(R.id.email_list_view);
		ListView list = (ListView) edit.findViewById(R.id.email_list_view);
		// Five means Fran plus the four sharees added through the server.
		waitFor("sharees listed", () -> list.getAdapter().getCount() == 5);
		// Contact 1 (Sam Sixth) is added only in the dialog, making six rows, one over the limit.
		pickContact(edit, 1);
		assertEquals(6, list.getAdapter().getCount());
		((AlertDialog) edit).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("limit dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing()
				&& String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()).startsWith("You have reached the limit"));
		// The sixth sharee is not stored on the server.
		assertEquals(5, rpc(cloud.token, "listAlbumShares", "albumid", albumid).getAsJsonArray("shares").size());
		assertNull("a business plan alone is not offered the upgrade", openSettings().findPreference("upgrade"));
	}

	/** Taps "add" in the share dialog, answers the contact picker with that contact and picks its e-mail. */
	private void pickContact(Dialog share, int contact) throws Exception {
		// The add button starts the contact picker for a result.
		share.findViewById(R.id.add_email).performClick();
		idle();
		ShadowActivity.IntentForResult pick = shadowOf(current).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		// Answers the picker with the contact's URI, built from its id, which the provider then
		// resolves.
		shadowOf(current).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, CONTACTS[contact][0])));
		idle();
		// The app then asks which e-mail to use, titled with the contact's name.
		AlertDialog emails = (AlertDialog) dialog();
		assertEquals(CONTACTS[contact][1], String.valueOf(shadowOf(emails).getTitle()));
		// Each test contact has exactly one e-mail, so position 0 is it.
		emails.getListView().performItemClick(null, 0, 0);
		idle();
	}
}
