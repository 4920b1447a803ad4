/*
 * Fills the timeline with 500 photos taken in May 2024 and one from January 2021, so the older
 * photo sits at grid position 500, past the first 500. Once all 501 show, the grid must start at
 * the top. The second month in the month bar is tapped, and position 500 must then be visible and
 * be old.png.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;

import java.awt.Color;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Tapping a month in the month bar scrolls the grid to that month's first photo, also past the first page (500) of the timeline. */
public class JumpToMonthTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		byte[] png = png(16, 16, Color.ORANGE);
		for (int hour = 0; hour < 500; hour++) { // taken in May, modified (uploaded) now
			// Each hour adds 3,600,000 ms, so may0 to may499 spread over about 21 days from May 1
			// and stay within one month.
			UploadJob.call("createFile", "filename=may" + hour + ".png&type=0&mimetype=image/png&origtime=" + (time(2024, 5, 1) + hour * 3600_000L));
			upload("may" + hour + ".png", "image/png", png, System.currentTimeMillis());
		}
		upload("old.png", "image/png", png(16, 16, Color.CYAN), time(2021, 1, 15));
		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(501);
		AbsListView grid = grid(timeline);
		assertEquals(0, grid.getFirstVisiblePosition());

		StickyListHeadersListView months = months(timeline);
		waitFor("two months", () -> months.getCount() == 2);
		// Position 1 of the month list is the second month, January 2021.
		months.getWrappedList().performItemClick(null, 1, months.getItemIdAtPosition(1));
		waitFor("grid scrolled", () -> grid.getFirstVisiblePosition() > 0);
		int first = grid.getFirstVisiblePosition(), last = grid.getLastVisiblePosition();
		assertTrue(first + ".." + last, first <= 500 && 500 <= last);
		assertEquals("old.png", ((AbstractFile) grid.getItemAtPosition(500)).getName());
	}
}
