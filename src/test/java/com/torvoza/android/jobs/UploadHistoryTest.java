/*
 * Uploads two device files and waits until the upload service's history holds both. It opens
 * Settings → uploads on its history tab and finds the agenda.txt row. That row opens with a view
 * intent and can open its folder. It is deleted from the phone, leaving minutes.txt, and finally
 * removed from the history, leaving one row.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.ui.UploadsActivity;

import java.io.File;

import org.junit.Test;

/** Settings → uploads shows the history; a row opens, its folder opens, it is deleted from the phone and removed from the history. */
public class UploadHistoryTest extends UploadJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		File minutes = deviceFile("Documents", "minutes.txt", "minutes".getBytes());
		File agenda = deviceFile("Documents", "agenda.txt", "agenda".getBytes());
		uploadFromDevice(minutes, agenda);
		// The history screen is opened only after the service records both uploads, so the list
		// has two rows to show.
		waitFor("both sent", () -> UploadService.get().getManualsHistory().size() == 2);

		openSettings();
		tapPref("uploads");
		follow(UploadsActivity.class);
		// Tab index 1 of the action bar's navigation is the history.
		assertEquals(1, current.getActionBar().getSelectedNavigationIndex());
		ListView list = (ListView) view(R.id.list);
		waitFor("history rows", () -> list.getChildCount() == 2);
		assertTrue(text(list).contains("minutes.txt") && text(list).contains("agenda.txt"));
		// Row order isn't fixed: if the list text begins with agenda.txt, that row is 0, otherwise
		// it is 1.
		int row = text(list).startsWith("agenda.txt") ? 0 : 1;

		// Drains earlier started intents, so waitForStarted below returns only the one the row
		// click starts.
		while (nextStarted() != null) {
		}
		// A handler for ACTION_VIEW of text/plain gives the view intent an app to resolve to.
		installHandler(new Intent(Intent.ACTION_VIEW).setType("text/plain"));
		list.performItemClick(list.getChildAt(row), row, row);
		Intent open = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(String.valueOf(open), open.getData().getPath().endsWith("agenda.txt"));

		select(list, string(R.string.menu_open_containing_folder), row);
		Intent folder = waitForStarted();
		assertEquals(EntityActivity.class.getName(), folder.getComponent().getClassName());

		// Deleting from the phone removes only agenda.txt's device file, which the later check on
		// minutes.txt confirms.
		select(list, string(R.string.menu_delete_from_phone), row);
		confirm();
		waitFor("agenda.txt deleted from the phone", () -> !agenda.exists());
		assertEquals(string(R.string.delete_from_phone_end_toast), toast());
		assertTrue(minutes.exists());

		// Removing from history drops the row from the list, leaving one child.
		select(list, string(R.string.menu_remove_from_history), row);
		confirm();
		waitFor("one row left", () -> list.getChildCount() == 1);
		assertFalse(text(list).contains("agenda.txt"));
	}
}
