/*
 * Uploads two PNGs and a short MP4 with times in two different months, opens the photos timeline
 * and reads the grid items in order. Newest first, they are clip.mp4 (20 Mar 2024), red.png (10
 * Mar 2024) and blue.png (5 Nov 2023). It then checks the video overlay, the server-scaled
 * thumbnails and the month bar.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.R;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;

import java.awt.Color;

import org.junit.Test;

/** The Photos timeline shows the uploaded images and videos newest first, thumbnails from the server, a month bar. */
public class TimelineTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("red.png", "image/png", png(320, 240, Color.RED), time(2024, 3, 10));
		upload("clip.mp4", "video/mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' }, time(2024, 3, 20));
		upload("blue.png", "image/png", png(240, 320, Color.BLUE), time(2023, 11, 5));

		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(3);
		AbsListView grid = grid(timeline);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getCount(); i++)
			names.append(((AbstractFile) grid.getItemAtPosition(i)).getName()).append(' ');
		// The loop appends a space after every name, hence the trailing space.
		assertEquals("clip.mp4 red.png blue.png ", names.toString());
		// Row 0 is the video, so it alone is expected to show the play overlay.
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.video_play_bar_overlay).getVisibility());
		// the thumbnails the server scaled from the uploaded images (160 px)
		Bitmap thumb = picture((ImageView) grid.getChildAt(1).findViewById(R.id.list_item_image));
		// red.png is 320x240; scaled to 160 px wide at 4:3, it gives 160x120.
		assertEquals(160 + "x" + 120, thumb.getWidth() + "x" + thumb.getHeight());
		// blue.png is portrait 240x320; 160 on its long side leaves a width of 240*160/320 = 120.
		assertEquals(120, picture((ImageView) grid.getChildAt(2).findViewById(R.id.list_item_image)).getWidth());

		assertEquals(View.VISIBLE, timeline.getView().findViewById(R.id.months_layout).getVisibility());
		// One entry per month in the timeline, each written as a month line and a year line,
		// newest first.
		assertEquals("Mar\n2024\nNov\n2023", text(months(timeline)).trim());
	}
}
