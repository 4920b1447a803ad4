/*
 * Uploads one dated photo so the timeline has a month to show, then waits for the month bar to
 * appear. The toggle option is then tapped twice, and after each tap both the bar's visibility and
 * the stored preference flag are checked.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torvoza.android.R;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;
import com.torvoza.android.pref.ui.PrivatePreferences;

import java.awt.Color;

import org.junit.Test;

/** The "toggle date bar" option hides the month bar and shows it again, and the choice is kept. */
public class DateBarTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		upload("green.png", "image/png", png(64, 48, Color.GREEN), time(2022, 7, 1));
		PhotosTimelineFlatFragmentNew3 timeline = openTimeline(1);
		View bar = timeline.getView().findViewById(R.id.months_layout);
		// The bar is only filled once the timeline has loaded, so its visibility is polled instead
		// of read at once.
		waitFor("month bar shown", () -> bar.getVisibility() == View.VISIBLE);

		option(current, string(R.string.toggle_date_bar));
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(PrivatePreferences.get().isSetMonthsShow());

		option(current, string(R.string.toggle_date_bar));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(PrivatePreferences.get().isSetMonthsShow());
	}
}
