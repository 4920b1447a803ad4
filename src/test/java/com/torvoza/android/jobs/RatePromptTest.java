/*
 * Opens the menu several times, moves the shadow clock five days on, and checks that the rate
 * dialog appears only on a later opening. The Config line makes Robolectric instrument the pref.ui
 * package, so its clock reads follow the shadow clock.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** After 5 menu openings over 5 days the menu offers rating; "Rate now" opens the store page. */
@Config(instrumentedPackages = "com.torvoza.android.pref.ui")
public class RatePromptTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		launch(MenuActivity.class);
		launch(MenuActivity.class);
		ShadowSystemClock.advanceBy(Duration.ofDays(5));
		// Moving the clock forward alone shows nothing; the prompt is checked only when the menu
		// opens.
		assertNull(dialog());
		launch(MenuActivity.class);
		AlertDialog d = (AlertDialog) dialog();
		assertEquals(string(R.string.rate_dialog_desc), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// Drains earlier starts, so the next intent comes from the positive button.
		while (nextStarted() != null) {
		}
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.intent.action.VIEW", nextStarted().getAction());
	}
}
