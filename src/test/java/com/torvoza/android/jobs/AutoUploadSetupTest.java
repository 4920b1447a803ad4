/*
 * Shares a PDF to the upload screen while signed out, and expects a sign-in toast and a start of
 * Splash. It then signs in, declining backup, and sets up automatic upload. The pending share is
 * then expected to be sent again to the upload screen, with the file as its data.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bezeq.cloud.android.R;
import com.torvoza.android.login.Splash;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.ui.UploadSendRequestActivity;

import java.io.File;

import org.junit.Test;

/**
 * A file shared while signed out waits; after sign-in the AutoBackup
 * row's button opens AutoUploadPage, "select" turns backup on with Wi-Fi + cellular and resends the file.
 */
public class AutoUploadSetupTest extends UploadJob {
	@Test
	public void job() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// The file sits in the device's Download folder and goes into the send intent as its
		// stream extra.
		File shared = deviceFile("Download", "invoice.pdf", "%PDF-1.4 invoice".getBytes());
		launch(new Intent(Intent.ACTION_SEND).setClass(app(), UploadSendRequestActivity.class).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		waitFor("the sign-in toast", () -> string(R.string.please_first_sign_into_torvoza).equals(toast()));
		assertEquals(Splash.class.getName(), waitForStarted().getComponent().getClassName());

		signInToMenu();
		// signInToMenu declines the backup prompt, so backup is still off before the setup.
		assertTrue(!PrivatePreferences.get().isBackupEnabled());
		setUpAutoUpload(R.id.wifi_cell);
		assertTrue(current.isFinishing());
		assertTrue(PrivatePreferences.get().isBackupEnabled());
		// The wifi_cell choice leaves Wi-Fi-only off.
		assertTrue(!PrivatePreferences.get().isWifiOnly());
		tick(500);
		Intent resend = waitForStarted();
		assertEquals(UploadSendRequestActivity.class.getName(), resend.getComponent().getClassName());
		// The resent intent carries the shared file's URI as its data, where the first intent had
		// it in EXTRA_STREAM.
		assertEquals(Uri.fromFile(shared), resend.getData());
	}
}
