package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;

import com.google.gson.JsonArray;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * New folder (empty, blank and taken names), rename a file, delete one after confirming, and
 * remove a song from a playlist (a link in a tag container: no confirmation).
 */
public class NewRenameDeleteTest extends FilesJobBase {

	private void newFolder(String name) throws Exception {
		option(R.id.number_of_sharees);
		assertFalse("OK refused for an empty name", dialogButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialogField().setText(name);
		assertTrue(dialogButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String docs = cloud.folder("0", "Docs");
		long t = System.currentTimeMillis();
		cloud.file(docs, "old.txt", "text/plain", t, "1".getBytes(StandardCharsets.UTF_8));
		cloud.file(docs, "gone.txt", "text/plain", t, "2".getBytes(StandardCharsets.UTF_8));
		String song = cloud.file("0", "Song.mp3", "audio/mpeg", t, "3".getBytes(StandardCharsets.UTF_8));
		String mix = cloud.create("0", "Mix", 13, "", t);
		rpc(cloud.token, "createLink", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid", mix, "filename", "Song.mp3",
				"title", "Song.mp3", "reference", "xcepp://" + cloud.dev + ":" + cloud.svc + ":" + song);

		signInToMenu();
		waitForRows("service root", "Docs", "Song.mp3");
		// A taken name (any case) gives its message, a blank one fails, a new one is made and listed.
		newFolder("docs");
		waitFor("taken-name toast", () -> string(R.string.file_already_exists).equals(toast()));
		newFolder("  ");
		waitFor("failure toast", () -> string(R.id.email).equals(toast()));
		newFolder("Reports");
		waitFor("created toast", () -> string(R.id.direction_text).equals(toast()));
		waitForRows("root with the new folder", "Docs", "Reports", "Song.mp3");

		// Rename the folder shown (action bar): the app goes back, opens it under its new name, and the
		// folder list it returns to shows that name.
		tapRow("Reports");
		option(R.id.empty_root);
		dialogField().setText("Archive");
		dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("renamed folder shown", () -> "Archive".equals(String.valueOf(current.getActionBar().getTitle())));
		back();
		waitForRows("root after renaming", "Archive", "Docs", "Song.mp3");

		// Rename a file from the selection mode; the row shows the new name.
		tapRow("Docs");
		waitForRows("Docs", "gone.txt", "old.txt");
		longPressRow("old.txt");
		selectionOption(R.id.empty_root);
		assertEquals("old.txt", dialogField().getText().toString());
		dialogField().setText("new.txt");
		dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("renamed row", () -> rows().contains("new.txt"));

		// Delete asks first, then the row goes and the server no longer has the file.
		longPressRow("gone.txt");
		selectionOption(R.string.delete);
		assertTrue(text(dialog().getWindow().getDecorView()).contains(string(R.string.delete_confirmation_message)));
		assertTrue("not deleted before confirming", rows().contains("gone.txt"));
		dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRows("row deleted", "new.txt");
		JsonArray left = rpc(cloud.token, "listFiles", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid", docs)
				.getAsJsonArray("files");
		assertEquals(1, left.size());
		assertEquals("new.txt", left.get(0).getAsJsonObject().get("name").getAsString());

		// In a playlist (a tag container) the option is "remove": no confirmation, the link goes, the song stays.
		clickMenuRow(MenuFragment.Item.Music);
		ActionBar bar = ((MenuActivity) current).getActionBar();
		bar.selectTab(bar.getTabAt(4));
		idle();
		tapRow("Mix");
		longPressRow("Song.mp3");
		selectionOption(R.string.remove);
		waitForRows("song removed from the playlist");
		assertEquals(0, rpc(cloud.token, "listFiles", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid", mix)
				.getAsJsonArray("files").size());
		assertEquals(3, rpc(cloud.token, "listFiles", "deviceid", cloud.dev, "serviceid", cloud.svc)
				.getAsJsonArray("files").size());

		// With more folders than one page of the taken-name search (500): the search ends and the folder is made.
		for (int i = 0; i < 500; i++)
			cloud.folder(docs, "Folder " + i);
		clickMenuRow(MenuFragment.Item.Files);
		newFolder("Zeta");
		waitFor("folder made past a full page", () -> rows().contains("Zeta"));
	}
}
