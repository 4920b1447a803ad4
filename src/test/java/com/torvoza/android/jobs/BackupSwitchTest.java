/*
 * Uses one fake camera photo and a Wi-Fi network to show that the two switches share one backup
 * preference. The settings switch turns it on and the photo is uploaded. The backup screen's
 * action-bar switch then shows it as on and turns it off, and after the media-change notice a
 * photo added later is not uploaded.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.Switch;

import com.bezeq.cloud.android.R;
import com.torvoza.android.pref.ui.PreferencesBackup;
import com.torvoza.android.pref.ui.PrivatePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** The settings switch turns auto-backup on (the camera's photo goes up); the backup screen's action-bar switch turns it off (new photos stay). */
public class BackupSwitchTest extends UploadJob {
	@Test
	public void job() throws Exception {
		Robolectric.setupContentProvider(BackupJobs.MediaProvider.class, MediaStore.AUTHORITY);
		network(ConnectivityManager.TYPE_WIFI);
		byte[] shot = "a photo from the camera".getBytes();
		BackupJobs.addMedia("Camera", "IMG_0100.jpg", shot);
		signInToMenu();
		openSettings();
		// The settings row holds its own switch, separate from the summary part that opens the
		// backup screen.
		Switch settingsSwitch = (Switch) prefRow("backup_enabled").findViewById(R.id.backupswitch);
		assertFalse(settingsSwitch.isChecked());
		settingsSwitch.setChecked(true);
		assertTrue(PrivatePreferences.get().isBackupEnabled());
		waitForServerFile("IMG_0100.jpg", shot);

		assertTrue(prefRow("backup_enabled").findViewById(R.id.summarySwitch).performClick());
		follow(PreferencesBackup.class);
		// The action-bar switch is only built when the options menu is created, so the test builds
		// it into a fake menu.
		RoboMenu menu = new RoboMenu(current);
		current.onCreateOptionsMenu(menu);
		Switch barSwitch = (Switch) menu.getItem(0).getActionView().findViewById(R.id.switchForActionBar);
		assertTrue(barSwitch.isChecked());
		barSwitch.setChecked(false);
		assertFalse(PrivatePreferences.get().isBackupEnabled());

		BackupJobs.addMedia("Camera", "IMG_0101.jpg", shot);
		// Sends the notice the MediaStore would send for a new picture, which is what would wake a
		// running backup.
		app().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// Five one-second ticks plus a real-time sleep give scheduled and background work time to
		// upload, had backup still been on.
		for (int i = 0; i < 5; i++)
			tick(1000);
		Thread.sleep(1000);
		assertNull(serverFile("IMG_0101.jpg"));
	}
}
