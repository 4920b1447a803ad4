/*
 * Signs in as a new user and checks that the tour opens with at least two pages. After finishing
 * the tour, the menu must be the current screen and the default preferences must hold
 * tour_completed as true.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.login.ui.Tour;

import org.junit.Test;

/** A new user gets the tour; finishing it records tour_completed and opens the menu. */
public class TourTest extends JobTest {
	@Test
	public void job() throws Exception {
		assertEquals(Tour.class, signIn().getClass());
		assertTrue(((ViewPager) view(R.id.content_frame)).getAdapter().getCount() >= 2);
		finishTour();
		assertEquals(MenuActivity.class, current.getClass());
		// With a default of false, the check fails if the key was never written.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("tour_completed", false));
	}
}
