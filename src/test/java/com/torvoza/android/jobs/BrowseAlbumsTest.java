/*
 * Uploads two generated PNGs with set dates, groups them into one album and adds an empty album.
 * It then opens the albums tab and the first album and checks the photo order, the screen title
 * and the size of the first thumbnail.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.R;

import java.awt.Color;

import org.junit.Test;

/** The albums tab lists the user's photo albums; tapping one shows its photos with the server's thumbnails. */
public class BrowseAlbumsTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		OwnerFile red = upload("red.png", "image/png", png(320, 200, Color.RED), time(2024, 6, 2));
		OwnerFile blue = upload("blue.png", "image/png", png(50, 50, Color.BLUE), time(2024, 6, 1));
		album("Beach", red, blue);
		album("Empty");

		AbsListView albums = openAlbums("Beach, Empty");
		// Row 0 is Beach, as the expected list order shows.
		albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
		AbsListView photos = grid(shown());
		// red.png is dated a day after blue.png and is expected first.
		waitForNames(photos, "red.png, blue.png");
		assertEquals("Beach", current.getActionBar().getTitle());
		Bitmap thumb = picture((ImageView) photos.getChildAt(0).findViewById(R.id.list_item_image));
		// 320x200 shown as 160x100 is half size in each dimension, so the aspect ratio is kept.
		assertEquals("160x100", thumb.getWidth() + "x" + thumb.getHeight());
	}
}
