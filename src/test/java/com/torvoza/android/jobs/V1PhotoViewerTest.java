package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.Gallery;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.R;
import com.torvoza.android.content.ui.SimpleImageViewer2;
import com.torvoza.android.content.ui.SlowGallery;
import com.torvoza.android.util.ImageViewTouchAsync;

import java.awt.Color;

import org.junit.Test;

/** V1: a photo tapped in the timeline opens full screen (the server's preview), swipes to the next, zooms, and deletes. */
public class V1PhotoViewerTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("red.png", "image/png", png(1600, 1000, Color.RED), time(2024, 8, 2));
		OwnerFile blue = upload("blue.png", "image/png", png(300, 400, Color.BLUE), time(2024, 8, 1));
		upload("green.png", "image/png", png(100, 100, Color.GREEN), time(2024, 7, 1));
		AbsListView grid = grid(openTimeline(3));
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		follow(SimpleImageViewer2.class);

		SlowGallery gallery = (SlowGallery) view(R.id.gallery);
		assertEquals(0, gallery.getSelectedItemPosition());
		Bitmap preview = shownPicture(gallery, 800);
		assertEquals(Color.RED.getRGB() & 0xf0f0f0, preview.getPixel(10, 10) & 0xf0f0f0);

		swipeLeft(gallery);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(Color.BLUE.getRGB() & 0xf0f0f0, shownPicture(gallery, 300).getPixel(10, 10) & 0xf0f0f0);

		ImageViewTouchAsync image = (ImageViewTouchAsync) gallery.getSelectedView().findViewById(R.id.full_list_item_image);
		image.zoomTo(2f, 50f);
		pass(100);
		assertTrue("zoomed", image.getScale() > 1.5f);
		back();
		assertEquals(1f, image.getScale(), 0.01f);
		assertFalse(current.isFinishing());

		option(current, string(R.string.delete));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("photo deleted", () -> gallery.getCount() == 2);
		assertEquals("green.png", ((AbstractFile) gallery.getSelectedItem()).getName());
		assertEquals("red.png, green.png", names(cloud().listFiles(0, 100, null, null, null)));
		assertTrue(!current.isFinishing());
	}

	/** The picture on the selected page once it is at least that wide (the preview after the thumbnail). */
	static Bitmap shownPicture(Gallery gallery, int width) throws Exception {
		final Bitmap[] b = new Bitmap[1];
		waitFor("preview shown", () -> gallery.getSelectedView() != null
				&& (b[0] = picture((ImageViewTouchAsync) gallery.getSelectedView().findViewById(R.id.full_list_item_image))).getWidth() >= width);
		return b[0];
	}

	static void swipeLeft(Gallery gallery) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
		MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 40, 200, 0);
		gallery.onFling(down, up, -3000, 0);
		pass(500);
	}
}
