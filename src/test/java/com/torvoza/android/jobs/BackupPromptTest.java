/*
 * Runs one fresh sign-in through the tour and follows the backup question to the menu, checking
 * the two preferences the confirmation sets and that the menu can open again without being sent
 * back to the question.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.login.ui.BackupEnableMessageActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;

import org.junit.Test;

/** The first menu opening asks about backup once; confirming turns backup on and shows the menu. */
public class BackupPromptTest extends JobTest {
	@Test
	public void job() throws Exception {
		signIn();
		finishTour();
		// The screen left after the tour is already finishing, because it hands on to the backup
		// message screen.
		assertTrue(current.isFinishing());
		follow(BackupEnableMessageActivity.class);
		click(R.id.finish_tour_btn);
		follow(MenuActivity.class);
		assertTrue(!current.isFinishing());
		assertTrue(PrivatePreferences.get().isBackupEnabled());
		assertTrue(PrivatePreferences.get().isBackupEnabledMessageConfirmed());
		// A second menu launch stays open, so the confirmed flag keeps the question from showing
		// again.
		launch(MenuActivity.class);
		assertEquals(false, current.isFinishing());
	}
}
