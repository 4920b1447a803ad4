/*
 * Uploads a second photo after the timeline is open and checks that the refresh option reloads the
 * grid to include it.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.R;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;

import java.awt.Color;

import org.junit.Test;

/** "refresh" reloads the timeline from the server, showing a photo uploaded since it was opened. */
public class RefreshTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("first.png", "image/png", png(40, 30, Color.RED), time(2024, 1, 1));
		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(1);
		// The later upload is absent from the opened timeline until a refresh.
		upload("second.png", "image/png", png(40, 30, Color.BLUE), time(2024, 2, 1));

		// Picks the menu option titled by this resource's string.
		option(current, string(R.id.progress));
		AbsListView grid = grid(timeline);
		waitFor("new photo shown", () -> grid.getCount() == 2);
		// The February photo is newer and comes first at position 0.
		assertEquals("second.png", ((AbstractFile) grid.getItemAtPosition(0)).getName());
	}
}
