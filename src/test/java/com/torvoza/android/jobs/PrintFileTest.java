/*
 * Prints through the client library after sign-in. A PDF has a print feature whose URL is built
 * from the device, the service and the file id. An archive has no such feature. Printing the PDF
 * queues one job on printer1 with the given options, and printing the archive throws. The server's
 * job list then confirms that only the PDF job was sent.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.fs.ServiceUtil;
import com.fenvilix.torvoza.api.printing.PrintFeature;
import com.fenvilix.torvoza.api.printing.PrinterService;
import com.fenvilix.torvoza.api.printing.PrintingOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Through the client library (no screen offers it): after sign-in a PDF is printable and goes to the server's print queue
 * with its options; an archive is not printable and nothing is sent.
 */
public class PrintFileTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		long t = System.currentTimeMillis();
		String pdf = cloud.file("0", "doc.pdf", "application/pdf", t, "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
		String zip = cloud.file("0", "pack.zip", "application/zip", t, "PK".getBytes(StandardCharsets.UTF_8));
		signInToMenu();

		FileService cloudService = ServiceUtil.getCloudService(SessionProvider.getSession());
		OwnerFile doc = cloudService.getFileByFileId(pdf), archive = cloudService.getFileByFileId(zip);
		assertEquals("pp://" + cloud.dev + ":" + cloud.svc + ":" + pdf, PrintFeature.Util.getFeature(doc).getFiledurl());
		assertNull(PrintFeature.Util.getFeature(archive));
		// Builds a PrinterService for printer1 on the signed-in device, so print calls target that
		// service id.
		PrinterService printer = new PrinterService(cloudService.getDevice(), "printer1", 0, PrinterService.TYPE, "Office",
				"1.0", true, false, 0, null, "0/0", "0");
		doc.print(printer, new PrintingOptions(2, "1-3", PrintingOptions.Orientation.Landscape, true, false, "A4"));
		try {
			// The archive has no print feature, so print is expected to throw a RuntimeException
			// rather than send a job.
			archive.print(printer, new PrintingOptions(1, null, PrintingOptions.Orientation.Portrait, false, true, "A4"));
			fail("an archive printed");
		} catch (RuntimeException expected) {
		}

		JsonArray jobs = rpc(cloud.token, "getJobs", "deviceid", cloud.dev, "serviceid", "printer1").getAsJsonArray("jobs");
		// Exactly one job proves the failed archive print queued nothing.
		assertEquals(1, jobs.size());
		JsonObject job = jobs.get(0).getAsJsonObject();
		assertEquals("doc.pdf", job.get("title").getAsString());
		assertEquals(2, job.get("copies").getAsInt());
		// The server records the landscape orientation passed above as 4.
		assertEquals(4, job.get("orientation").getAsInt());
		// The true and false flags of the options come back as grayscale "1" and fittopage "0".
		assertEquals("1", job.get("grayscale").getAsString());
		assertEquals("0", job.get("fittopage").getAsString());
		assertEquals("A4", job.get("papersize").getAsString());
	}
}
