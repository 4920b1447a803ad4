/*
 * Four device files are queued while there is no connection, and the uploads screen lists them
 * with the no-connection reason. The last row is cancelled. Once Wi-Fi is back, the third row is
 * sent on demand, and the history and server are checked. A second round queues two files and
 * clears them with cancel-all, leaving the empty-list message and no queued manual uploads.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.ListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.upload.ui.UploadsActivity;

import java.io.File;

import org.junit.Test;

/** Uploads waiting for a network are listed in UploadsActivity; one is cancelled, one sent first, the rest cancelled all. */
public class PendingUploadsTest extends UploadJob {
	@Test
	public void job() throws Exception {
		MenuActivity menu = signInToMenu();
		network(-1);
		File[] files = new File[4];
		for (int i = 0; i < 4; i++)
			files[i] = deviceFile("Documents", "note" + i + ".txt", ("note " + i).getBytes("UTF-8"));
		uploadFromDevice(files);
		waitFor("four queued", () -> UploadService.get().getManuals().size() == 4);
		clickMenuRow(MenuFragment.Item.Uploads);
		follow(UploadsActivity.class);
		ListView list = (ListView) view(R.id.list);
		waitFor("rows", () -> list.getChildCount() == 4);
		String rows = text(list);
		assertTrue(rows, rows.contains("note3.txt") && rows.contains(string(R.string.upload_delay_reason_no_connactivity)));

		// Position 3 is note3.txt, the last of the four rows. Only that row must disappear.
		select(list, string(com.torvoza.android.R.id.list_item), 3);
		waitFor("note3 cancelled", () -> list.getChildCount() == 3 && !text(list).contains("note3.txt"));

		network(ConnectivityManager.TYPE_WIFI);
		tick(1000); // the rows' one-second refresh
		assertTrue(text(list).contains(string(R.string.upload_delay_reason_waiting)));
		select(list, string(R.string.upload_now), 2);
		// Three history entries, with note2 at index 2, mean every remaining upload went once
		// Wi-Fi returned. The cancelled note3.txt never reaches the server.
		waitFor("three sent", () -> UploadService.get().getManualsHistory().size() == 3);
		assertEquals("note2.txt", UploadService.get().getManualsHistory().get(2).getName());
		assertTrue(java.util.Arrays.equals("note 0".getBytes(), serverFile("note0.txt")));
		assertNull(serverFile("note3.txt"));

		back();
		// back() leaves the uploads screen, so current is pointed at the menu activity again
		// before the following steps use it.
		current = menu;
		network(-1);
		// files[3] is note3.txt, queued again beside a new file. Both are held while offline.
		uploadFromDevice(deviceFile("Documents", "later.txt", "later".getBytes()), files[3]);
		waitFor("two queued", () -> UploadService.get().getManuals().size() == 2);
		clickMenuRow(MenuFragment.Item.Uploads);
		follow(UploadsActivity.class);
		ListView list2 = (ListView) view(R.id.list);
		waitFor("two rows", () -> list2.getChildCount() == 2);
		option(string(R.string.cancel_all_uploads));
		confirm();
		waitFor("none left", () -> list2.getChildCount() == 0);
		assertTrue(text(current.getWindow().getDecorView()).contains(string(R.string.no_pending_uploads)));
		assertFalse(UploadService.get().getManuals().iterator().hasNext());
	}
}
