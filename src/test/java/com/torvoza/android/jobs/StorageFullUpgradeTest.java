/*
 * Sets the test account's quota to 1000 and uploads a 600-byte device file. It searches every
 * posted notification for the storage-full text and checks that the notification's pending intent
 * targets the upgrade screen. The Uploads screen, opened from the menu, must then show a dialog
 * titled with the storage-full delay reason. Its positive button must start the upgrade screen.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.upload.ui.UploadsActivity;

import org.junit.Test;

import server.TestAccounts;

/**
 * Storage full: an upload that doesn't fit the free plan's space gives a notification that opens the upgrade
 * screen, and the uploads screen offers it in a dialog.
 */
public class StorageFullUpgradeTest extends UploadJob {
	@Test
	public void job() throws Exception {
		TestAccounts.setQuota(EMAIL, 1000);
		signInToMenu();
		uploadFromDevice(deviceFile("Documents", "big.txt", new byte[600]));
		// A one-element array lets the lambda below keep the match, as a lambda can only capture
		// effectively final locals.
		Notification[] full = new Notification[1];
		android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("storage full notification", () -> {
			// Each poll rescans every notification, and the last one whose text matches is kept.
			for (Notification n : shadowOf(nm).getAllNotifications())
				if (string(R.string.storage_is_full_click_to_upgrade).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					full[0] = n;
			return full[0] != null;
		});
		assertEquals(UpgradeActivity.class.getName(), shadowOf(full[0].contentIntent).getSavedIntent().getComponent().getClassName());

		// Drains the intents already started, so waitForStarted below returns the one the dialog
		// button starts and not an earlier one.
		while (nextStarted() != null) {
		}
		clickMenuRow(MenuFragment.Item.Uploads);
		follow(UploadsActivity.class);
		AlertDialog offer = (AlertDialog) dialog();
		assertEquals(string(R.string.upload_delay_reason_storage_full), String.valueOf(shadowOf(offer).getTitle()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent upgrade = waitForStarted();
		assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
	}
}
