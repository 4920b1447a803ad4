package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Gallery;

import com.torvoza.android.R;
import com.torvoza.android.content.ui.SimpleImageViewer;

import java.awt.Color;

import org.junit.Test;

/** The slideshow of a photo opened from Files steps at the set speed and stops at the last photo with a toast. */
public class SlideshowTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("1.png", "image/png", png(60, 40, Color.RED), time(2024, 1, 1));
		upload("2.png", "image/png", png(60, 40, Color.GREEN), time(2024, 1, 2));
		upload("3.png", "image/png", png(60, 40, Color.BLUE), time(2024, 1, 3));
		// the speed setting (a list preference, stored as text in seconds)
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("slideshow_speed", "5").commit();

		option(current, string(R.id.progress)); // refresh the Files screen shown first
		AbsListView files = grid(shown());
		waitForNames(files, "1.png, 2.png, 3.png");
		files.performItemClick(files.getChildAt(0), 0, files.getItemIdAtPosition(0));
		follow(SimpleImageViewer.class);
		Gallery gallery = (Gallery) view(R.id.gallery);
		assertEquals(0, gallery.getSelectedItemPosition());

		option(current, string(R.string.slideshow));
		assertTrue((current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		pass(4000);
		assertEquals(0, gallery.getSelectedItemPosition());
		pass(2000);
		assertEquals(1, gallery.getSelectedItemPosition());
		pass(5000);
		assertEquals(2, gallery.getSelectedItemPosition());
		pass(5000);
		assertEquals("Slideshow finished", toast());
		assertEquals(0, current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(2, gallery.getSelectedItemPosition());
	}
}
