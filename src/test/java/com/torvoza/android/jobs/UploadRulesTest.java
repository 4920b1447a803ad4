/*
 * Asks UploadService for the delay reason of backup and manual uploads under different network,
 * preference and battery states, where a reason of 0 means the upload may run now. It then stops
 * the server and follows one manual upload through five failed attempts. reason reads the code
 * from getRunInfo. failures posts a read of the upload database to the service's background
 * handler and blocks until that read returns. In the failure loop the clock is advanced one minute
 * after each counted failure so that the next retry can start.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.bezeq.cloud.android.R;
import com.torvoza.android.db.UploadDB;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.UploadDataBackup;
import com.torvoza.android.upload.functionality.UploadService;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import server.CloudServer;

/** UploadService's rules: Wi-Fi only, 10 MB over cellular, low battery, no network; a failing upload is retried each minute and dropped after 5. */
public class UploadRulesTest extends UploadJob {
	@Test
	public void job() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		com.torvoza.android.base.ui.MenuActivity menu = signInToMenu();
		setUpAutoUpload(R.id.wifi_only);
		current = menu;
		File small = deviceFile("DCIM/Camera", "IMG_1.jpg", new byte[2048]), big = deviceFile("DCIM/Camera", "VID_1.mp4", new byte[0]);
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// setLength makes the video one byte over 10 MB (10 × 1024 × 1024 + 1 = 10485761
			// bytes) without writing its contents.
			f.setLength(10 * 1024 * 1024 + 1);
		}
		UploadData smallBackup = new UploadDataBackup(small), bigBackup = new UploadDataBackup(big);
		// bigManual is a manual upload of the same big file to the backup destination, so it can
		// be compared with bigBackup under the same conditions.
		UploadData bigManual = new UploadData(big, UploadService.get().getBackupDestination().getEntityId());

		// With wifi_only set, a mobile connection delays the backup but not the manual upload.
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals(R.string.upload_delay_reason_wifi, reason(smallBackup));
		assertEquals(0, reason(bigManual));
		// With the "3G" preference the small backup may run over mobile, while the big one, being
		// over 10 MB, still waits for Wi-Fi.
		PrivatePreferences.get().setConnectionTypeValue("3G");
		assertEquals(0, reason(smallBackup));
		assertEquals(R.string.upload_delay_reason_wifi, reason(bigBackup));
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals(0, reason(bigBackup));

		battery(10, 0);
		UploadService.get().wakeupAsync(); // each wakeup reads the battery
		waitFor("low battery", () -> reason(bigManual) == R.string.upload_delay_reason_battery_low);
		// Charging at the same 10% level lifts the low-battery reason.
		battery(10, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(0, reason(bigManual));
		network(-1);
		assertEquals(R.string.upload_delay_reason_no_connactivity, reason(smallBackup));
		network(ConnectivityManager.TYPE_WIFI);

		// With the server stopped, every upload attempt fails.
		CloudServer.stop();
		File doomed = deviceFile("Documents", "doomed.txt", "never arrives".getBytes());
		uploadFromDevice(doomed);
		for (int n = 1; n <= 5; n++) {
			// The lambda needs an effectively final value, and n changes on each pass.
			final String count = "" + n;
			waitFor(n + " failures", () -> count.equals(failures(doomed)));
			// Until the fifth failure the upload must still be queued.
			if (n < 5)
				assertEquals(1, UploadService.get().getManuals().size());
			tick(60 * 1000);
		}
		waitFor("given up", () -> UploadService.get().getManuals().isEmpty());
		// A dropped upload must leave no entry in the manual history either.
		assertEquals(0, UploadService.get().getManualsHistory().size());
	}

	/** The failure count UploadDB keeps, read on UploadService's own thread (UploadDB closes its database after each use). */
	static String failures(File f) throws Exception {
		// backgroundHandler is private, so it is reached by reflection. The FutureTask runs on the
		// handler's thread, and get() blocks the test until it has run. The count comes back as
		// the stored string, for example "3".
		java.lang.reflect.Field h = UploadService.class.getDeclaredField("backgroundHandler");
		h.setAccessible(true);
		java.util.concurrent.FutureTask<String> read = new java.util.concurrent.FutureTask<>(
				() -> UploadDB.getDB(app()).lookupOrCreateUpload(f.getPath()).get("num_failures"));
		((android.os.Handler) h.get(UploadService.get())).post(read);
		return read.get();
	}

	static int reason(UploadData d) {
		return UploadService.getRunInfo(d).getReason();
	}
}
