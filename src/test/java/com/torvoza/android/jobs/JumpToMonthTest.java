package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;

import java.awt.Color;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Tapping a month in the month bar scrolls the grid to that month's first photo. */
public class JumpToMonthTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		byte[] png = png(16, 16, Color.ORANGE);
		for (int day = 1; day <= 28; day++)
			upload("may" + day + ".png", "image/png", png, time(2024, 5, day));
		upload("old.png", "image/png", png(16, 16, Color.CYAN), time(2021, 1, 15));
		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(29);
		AbsListView grid = grid(timeline);
		assertEquals(0, grid.getFirstVisiblePosition());

		StickyListHeadersListView months = months(timeline);
		waitFor("two months", () -> months.getCount() == 2);
		months.getWrappedList().performItemClick(null, 1, months.getItemIdAtPosition(1));
		waitFor("grid scrolled", () -> grid.getFirstVisiblePosition() > 0);
		int first = grid.getFirstVisiblePosition(), last = grid.getLastVisiblePosition();
		assertTrue(first + ".." + last, first <= 28 && 28 <= last);
		assertEquals("old.png", ((AbstractFile) grid.getItemAtPosition(28)).getName());
	}
}
