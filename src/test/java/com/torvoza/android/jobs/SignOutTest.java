/*
 * Signs in, opens Settings from the menu, taps logout, confirms with the dialog's positive button
 * and follows the start screens to IntroPage. It then checks that the session is gone from memory,
 * from the database and from PrivatePreferences, and that the backup-message confirmation is reset
 * to false.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuFragment.Item;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.Splash;
import com.torvoza.android.login.ui.IntroPage;
import com.torvoza.android.login.ui.Splash2;
import com.torvoza.android.pref.ui.Preferences;
import com.torvoza.android.pref.ui.PrivatePreferences;

import org.junit.Test;

/** Settings → Sign out → confirm: back to the start with the session cleared. */
public class SignOutTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		// Empties nextStarted so that follow(Preferences.class) meets the Settings start.
		while (nextStarted() != null) {
		}
		clickMenuRow(Item.Settings);
		follow(Preferences.class);
		clickPreference("logout");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		follow(Splash.class);
		follow(Splash2.class);
		followTo(IntroPage.class);
		assertNull(SessionProvider.getSession());
		assertNull(DbHelper.loadSession());
		assertNull(PrivatePreferences.get().getValtoken());
		assertEquals(false, PrivatePreferences.get().isBackupEnabledMessageConfirmed());
	}
}
