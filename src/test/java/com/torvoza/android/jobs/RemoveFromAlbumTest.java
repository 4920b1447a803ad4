/*
 * Removes the first photo of a two-photo album without confirmation. The album on the server must
 * then hold only the other photo, while the removed file still exists.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.R;

import java.awt.Color;

import org.junit.Test;

/** "remove" inside an album takes the photo out of the album at once (no confirmation); the photo itself stays. */
public class RemoveFromAlbumTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		OwnerFile one = upload("one.png", "image/png", png(40, 40, Color.RED), time(2024, 6, 2));
		OwnerFile two = upload("two.png", "image/png", png(40, 40, Color.BLUE), time(2024, 6, 1));
		OwnerFile album = album("Pair", one, two);

		AbsListView albums = openAlbums("Pair");
		// Opens the Pair album, the first entry.
		albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
		AbsListView photos = grid(shown());
		waitForNames(photos, "one.png, two.png");
		// Position 0 is one.png, so remove acts on it.
		select(photos, string(R.string.remove), 0);
		waitForNames(photos, "two.png");
		assertEquals("two.png", serverNames(album));
		// The file is still found by id under its own name.
		assertEquals("one.png", cloud().getFileByFileId(one.getId()).getName());
	}
}
