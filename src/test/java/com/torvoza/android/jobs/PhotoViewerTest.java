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
import com.torvoza.android.R;
import com.torvoza.android.content.ui.SimpleImageViewer2;
import com.torvoza.android.content.ui.SlowGallery;
import com.torvoza.android.util.ImageViewTouchAsync;

import java.awt.Color;

import org.junit.Test;

/** A photo tapped in the timeline opens full screen (the server's preview), a tap shows its hidden action bar, it swipes to the next, zooms, and deletes. */
public class PhotoViewerTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("red.png", "image/png", png(1600, 1000, Color.RED), time(2024, 8, 2));
		upload("blue.png", "image/png", png(300, 400, Color.BLUE), time(2024, 8, 1));
		upload("green.png", "image/png", png(100, 100, Color.GREEN), time(2024, 7, 1));
		AbsListView grid = grid(openTimeline(3));
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		follow(SimpleImageViewer2.class);

		SlowGallery gallery = (SlowGallery) view(R.id.gallery);
		assertEquals(0, gallery.getSelectedItemPosition());
		Bitmap preview = shownPicture(gallery, 160);
		assertEquals(1.6f, preview.getWidth() / (float) preview.getHeight(), 0.01f);
		// the action bar hides after 4 s; a tap on the photo shows it again
		pass(4100);
		assertFalse(current.getActionBar().isShowing());
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		frames(500);
		assertTrue(current.getActionBar().isShowing());

		// a swipe to the left, as the gallery's gesture detector reports it: drag, then fling
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
		gallery.onDown(down);
		gallery.onScroll(down, MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 200, 0), 100, 0);
		gallery.onFling(down, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 200, 0), -3000, 0);
		frames(1000);
		assertEquals(1, gallery.getSelectedItemPosition());
		Bitmap blue = shownPicture(gallery, 120);
		assertEquals(0.75f, blue.getWidth() / (float) blue.getHeight(), 0.01f);

		ImageViewTouchAsync image = (ImageViewTouchAsync) gallery.getSelectedView().findViewById(R.id.full_list_item_image);
		image.zoomTo(2f, 50f);
		waitFor("zoomed in", () -> { frames(16); return image.getScale() > 1.9f; });
		current.onBackPressed(); // the Back key
		waitFor("zoom reset", () -> { frames(16); return image.getScale() < 1.01f; });
		assertFalse(current.isFinishing());

		option(current, string(R.string.delete));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("photo deleted", () -> gallery.getCount() == 2);
		assertEquals("green.png", ((AbstractFile) gallery.getSelectedItem()).getName());
		assertEquals("red.png, green.png", names(cloud().listFiles(0, 100, null, null, null)));
	}

	/** The picture on the selected page once it is wider than the thumbnail (the preview has come). */
	static Bitmap shownPicture(Gallery gallery, int width) throws Exception {
		final Bitmap[] b = new Bitmap[1];
		waitFor("preview shown", () -> gallery.getSelectedView() != null
				&& (b[0] = picture((ImageViewTouchAsync) gallery.getSelectedView().findViewById(R.id.full_list_item_image))).getWidth() > width);
		return b[0];
	}
}
