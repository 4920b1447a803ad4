/*
 * One photo goes into two albums, the album list is opened as "New, Old", and deleting its second
 * entry is confirmed in the dialog.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.AbsListView;

import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.R;

import java.awt.Color;

import org.junit.Test;

/** Deleting an album (confirmed) removes it from the list and the server; its photos stay. */
public class DeleteAlbumTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		OwnerFile photo = upload("keep.png", "image/png", png(40, 40, Color.RED), time(2024, 6, 2));
		album("Old", photo);
		album("New", photo);

		AbsListView albums = openAlbums("New, Old");
		// Position 1 is "Old", because the list shows "New, Old".
		select(albums, string(R.string.delete), 1);
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNames(albums, "New");
		assertEquals("New", serverAlbums());
		// Looking the photo up by its id on the server shows it outlived the album.
		assertEquals("keep.png", cloud().getFileByFileId(photo.getId()).getName());
	}
}
