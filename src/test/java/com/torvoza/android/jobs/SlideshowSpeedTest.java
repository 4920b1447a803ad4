/*
 * Reads the slideshow_speed list preference in Settings, picks another entry in its dialog, and
 * checks that the summary and PrivatePreferences both change from 3 to 10.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;

import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.pref.ui.Preferences;

import java.time.Duration;

import org.junit.Test;

/** The slideshow speed list: the summary shows the choice, which the slideshow then reads. */
public class SlideshowSpeedTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signInToMenu();
		Preferences prefs = openSettings();
		ListPreference speed = (ListPreference) prefs.findPreference("slideshow_speed");
		assertEquals("3 seconds", speed.getSummary());
		assertEquals(3, PrivatePreferences.get().getSlideshowSpeed());
		clickPreference("slideshow_speed");
		((AlertDialog) dialog()).getListView().performItemClick(null, 3, 3);
		// Moves the main looper 150 ms forward, so that work posted by the click runs before the
		// summary is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("10 seconds", speed.getSummary());
		assertEquals(10, PrivatePreferences.get().getSlideshowSpeed());
	}
}
