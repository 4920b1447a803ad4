package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvilix.torvoza.api.exception.InsufficientPermissiosException;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;

import com.torvoza.android.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Browse the cloud service's folders (paged; empty and no-connection texts), refresh a folder,
 * sort it six ways, eject through the client library (the app offers it for no service here).
 */
public class BrowseFilesTest extends FilesJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String docs = cloud.folder("0", "Docs"), many = cloud.folder("0", "Many");
		cloud.folder("0", "Empty");
		long t = System.currentTimeMillis() - 100000;
		cloud.file(docs, "a.txt", "text/plain", t, "aa".getBytes(StandardCharsets.UTF_8));
		cloud.file(docs, "B.txt", "text/plain", t + 2000, "bbb".getBytes(StandardCharsets.UTF_8));
		cloud.file(docs, "c.txt", "text/plain", t + 1000, "c".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 105; i++)
			cloud.create(many, String.format("n%03d.txt", i), 0, "text/plain", t);

		// The Files row (one device, one service, no team folders) opens the service's root.
		signInToMenu();
		waitForRows("service root", "Docs", "Empty", "Many");
		tapRow("Many");
		waitFor("second page listed", () -> list().getAdapter().getCount() == 105);
		assertEquals("n104.txt", row(104));

		assertEquals("loading footer gone", android.view.View.GONE, content().getView().findViewById(R.id.loading_footer).getVisibility());
		back();
		tapRow("Empty");
		waitFor("empty text", () -> screenText(current).contains(string(R.string.empty_folder)));
		back();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		ShadowConnectivityManager net = shadowOf(cm);
		net.setActiveNetworkInfo(null);
		tapRow("Empty");
		waitFor("no-connection text", () -> screenText(current).contains(string(R.id.text)));
		assertFalse(screenText(current).contains(string(R.string.empty_folder)));
		net.setActiveNetworkInfo(online);
		back();

		// A file added elsewhere shows after Refresh.
		tapRow("Docs");
		waitForRows("Docs", "a.txt", "B.txt", "c.txt");
		cloud.file(docs, "d.txt", "text/plain", t - 1000, "dddd".getBytes(StandardCharsets.UTF_8));
		option(R.id.progress);
		waitForRows("Docs refreshed", "a.txt", "B.txt", "c.txt", "d.txt");

		// Sort offers name, date and size, each way; the list is asked again in that order.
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

		// The cloud drive is no physical device, so it is not ejectable and the server refuses.
		FileService service = Device.getDevices().get(0).getFileServices().get(0);
		assertFalse(service.ejectable());
		try {
			service.eject();
			fail("ejected");
		} catch (InsufficientPermissiosException e) {
			assertEquals(805, e.getCode());
		}
	}
}
