/*
 * Puts eleven CSV files on the server and signs in to a list of eleven rows. Selecting all eleven
 * must leave the download option out and show the size toast. That selection is ended, and then
 * the row holding sheeta.csv alone is downloaded. The test waits for the progress and finish
 * notifications, then compares the saved bytes.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Files selected on the Files screen are downloaded into Downloads, with progress and finish notifications; more than ten give a toast. */
public class DownloadTest extends UploadJob {
	@Test
	public void job() throws Exception {
		// Counting down from 10 uploads sheetk.csv first and, last, sheeta.csv with the content
		// "row,0".
		for (int i = 10; i >= 0; i--)
			serverPut("sheet" + (char) ('a' + i) + ".csv", ("row," + i + "\n").getBytes());
		signInToMenu();
		AbsListView list = list(11);
		String download = string(com.torvoza.android.R.id.list_item_category);

		// The array holds positions 0 to 10, so every one of the eleven rows is selected.
		int[] all = new int[11];
		for (int i = 0; i < 11; i++)
			all[i] = i;
		assertFalse(titles(select(list, all)).contains(download));
		assertEquals(string(R.string.download_size_toast), toast());
		actionMode(list).finish();
		idle();

		// The row is found by its name, so nothing depends on the order the list shows.
		int row = -1;
		for (int i = 0; i < 11; i++)
			if (String.valueOf(list.getItemAtPosition(i)).contains("sheeta.csv"))
				row = i;
		select(list, download, row);
		assertTrue(notification(string(R.string.download_progress)) != null);
		File got = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sheeta.csv");
		waitFor("the finish notification", () -> tick(700) && notification(string(R.string.torvoza_download_successful)) != null);
		assertArrayEquals("row,0\n".getBytes(), Files.readAllBytes(got.toPath()));
	}

	/**
	 * Gathers each menu item's title as a string, so an option can be looked for by its text.
	 */
	static java.util.List<String> titles(android.view.Menu menu) {
		java.util.List<String> t = new java.util.ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			t.add(String.valueOf(menu.getItem(i).getTitle()));
		return t;
	}
}
