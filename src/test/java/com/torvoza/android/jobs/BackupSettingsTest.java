/*
 * Sets up a fake MediaStore holding one camera photo and a server folder, then drives the backup
 * preference screen as a user would. The connection-type list and the cloud folder chooser each
 * write the preference that their summary then shows. Turning the action-bar switch on starts the
 * upload under a mobile network, so the photo only arrives because the connection type was changed
 * first.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonArray;
import com.torvoza.android.pref.ui.PreferencesBackup;
import com.torvoza.android.pref.ui.PrivatePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/** On the backup screen the connection type becomes Wi-Fi and mobile data, and the import folder a chosen cloud folder, where backups then go. */
public class BackupSettingsTest extends UploadJob {
	@Test
	public void job() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// Registers the test provider under the MediaStore authority, so the app's media queries
		// read the test's photos.
		Robolectric.setupContentProvider(BackupJobs.MediaProvider.class, MediaStore.AUTHORITY);
		// The returned id is used at the end to list this folder's contents on the server.
		String roll = serverCreate("Camera roll", 1);
		byte[] shot = "holiday photo".getBytes();
		BackupJobs.addMedia("Camera", "IMG_0200.jpg", shot);
		signInToMenu();
		openSettings();
		// performClick returns true only when the row has a click listener; the tap opens the
		// backup screen.
		assertTrue(prefRow("backup_enabled").findViewById(R.id.summarySwitch).performClick());
		PreferencesBackup screen = follow(PreferencesBackup.class);

		// The default is Wi-Fi only, so the later mobile-network upload depends on the next
		// change.
		assertTrue(PrivatePreferences.get().isWifiOnly());
		tapPref("connection_type");
		chooseItem("Wi-Fi and mobile data");
		assertFalse(PrivatePreferences.get().isWifiOnly());
		assertEquals("Wi-Fi and mobile data", String.valueOf(screen.findPreference("connection_type").getSummary()));

		tapPref("import_folder");
		chooseItem("My Cloud");
		// Choosing the cloud drive starts a folder browser for a result instead of setting the
		// folder at once.
		Intent rootIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		Activity root = launch(rootIntent);
		AbsListView folders = find(root.getWindow().getDecorView());
		// The folder list is filled asynchronously, so the loop below would see no rows without
		// this wait.
		waitFor("folders listed", () -> folders.getCount() > 0);
		for (int i = 0; i < folders.getCount(); i++)
			if (String.valueOf(folders.getItemAtPosition(i)).contains("Camera roll"))
				folders.performItemClick(null, i, i);
		idle();
		// Tapping the folder opens a further screen for a result, where Select confirms the
		// folder.
		Intent rollIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		Activity chooser = launch(rollIntent);
		click(R.id.select);
		// Results are passed back innermost first (chooser to browser, then browser to settings),
		// because the browser's reply to the settings screen carries the folder picked in the
		// chooser.
		ShareToAppTest.returnResult(chooser, root, rollIntent);
		ShareToAppTest.returnResult(root, screen, rootIntent);
		assertEquals("Camera roll (My Cloud)", String.valueOf(screen.findPreference("import_folder").getSummary()));

		// Only mobile data is active now, so the upload below needs the setting to allow mobile
		// data.
		network(ConnectivityManager.TYPE_MOBILE);
		// The action-bar switch exists only after onCreateOptionsMenu inflates it, so the test
		// builds it into a fake menu.
		org.robolectric.fakes.RoboMenu bar = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(bar);
		((android.widget.Switch) bar.getItem(0).getActionView().findViewById(R.id.switchForActionBar)).setChecked(true);
		// The upload runs in the background; the wait passes only when the folder holds exactly
		// this one file.
		waitFor("the photo in Camera roll", () -> {
			JsonArray in = listServer(roll);
			return in.size() == 1 && "IMG_0200.jpg".equals(in.get(0).getAsJsonObject().get("name").getAsString());
		});
	}
}
