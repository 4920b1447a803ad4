package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.torvoza.android.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** F1 browse the cloud service's folders (paged), F3 refresh a folder, F4 sort it six ways. */
public class F1BrowseFilesTest extends FilesJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		System.out.println("J9T 1 " + System.currentTimeMillis());
		String docs = cloud.folder("0", "Docs"), many = cloud.folder("0", "Many");
		System.out.println("J9T 2 " + System.currentTimeMillis());
		cloud.folder("0", "Empty");
		System.out.println("J9T 3 " + System.currentTimeMillis());
		long t = System.currentTimeMillis() - 100000;
		System.out.println("J9T 4 " + System.currentTimeMillis());
		cloud.file(docs, "a.txt", "text/plain", t, "aa".getBytes(StandardCharsets.UTF_8));
		System.out.println("J9T 5 " + System.currentTimeMillis());
		cloud.file(docs, "B.txt", "text/plain", t + 2000, "bbb".getBytes(StandardCharsets.UTF_8));
		System.out.println("J9T 6 " + System.currentTimeMillis());
		cloud.file(docs, "c.txt", "text/plain", t + 1000, "c".getBytes(StandardCharsets.UTF_8));
		System.out.println("J9T 7 " + System.currentTimeMillis());
		for (int i = 0; i < 105; i++)
			cloud.create(many, String.format("n%03d.txt", i), 0, "text/plain", t);

		// F1: the Files row (one device, one service, no team folders) opens the service's root.
		signInToMenu();
		System.out.println("J9T 8 " + System.currentTimeMillis());
		waitForRows("service root", "Docs", "Empty", "Many");
		System.out.println("J9T 9 " + System.currentTimeMillis());
		tapRow("Many");
		System.out.println("J9T 10 " + System.currentTimeMillis());
		waitFor("second page listed", () -> rows().size() == 105);
		System.out.println("J9T 11 " + System.currentTimeMillis());
		assertEquals("n104.txt", rows().get(104));
		System.out.println("J9T 12 " + System.currentTimeMillis());

		assertEquals("loading footer gone", android.view.View.GONE, content().getView().findViewById(R.id.loading_footer).getVisibility());
		System.out.println("J9T 13 " + System.currentTimeMillis());
		back();
		System.out.println("J9T 14 " + System.currentTimeMillis());
		tapRow("Empty");
		System.out.println("J9T 15 " + System.currentTimeMillis());
		waitFor("empty text", () -> screenText(current).contains(string(R.string.empty_folder)));
		System.out.println("J9T 16 " + System.currentTimeMillis());
		back();
		System.out.println("J9T 17 " + System.currentTimeMillis());

		// F3: a file added elsewhere shows after Refresh.
		tapRow("Docs");
		System.out.println("J9T 18 " + System.currentTimeMillis());
		waitForRows("Docs", "a.txt", "B.txt", "c.txt");
		System.out.println("J9T 19 " + System.currentTimeMillis());
		cloud.file(docs, "d.txt", "text/plain", t - 1000, "dddd".getBytes(StandardCharsets.UTF_8));
		System.out.println("J9T 20 " + System.currentTimeMillis());
		option(R.id.progress);
		System.out.println("J9T 21 " + System.currentTimeMillis());
		waitForRows("Docs refreshed", "a.txt", "B.txt", "c.txt", "d.txt");
		System.out.println("J9T 22 " + System.currentTimeMillis());

		// F4: Sort offers name, date and size, each way; the list is asked again in that order.
		String[][] orders = { { "d.txt", "c.txt", "B.txt", "a.txt" }, { "B.txt", "c.txt", "a.txt", "d.txt" },
				{ "d.txt", "a.txt", "c.txt", "B.txt" }, { "c.txt", "a.txt", "B.txt", "d.txt" },
				{ "d.txt", "B.txt", "a.txt", "c.txt" }, { "a.txt", "B.txt", "c.txt", "d.txt" } };
		for (int which : new int[] { 1, 2, 3, 4, 5, 0 }) {
			option(R.string.sort);
			AlertDialog d = (AlertDialog) dialog();
			assertTrue(d.isShowing());
			d.getListView().performItemClick(null, which, which);
			idle();
			waitForRows("sorted by option " + which, which == 0 ? orders[5] : orders[which - 1]);
		}
	}
}
