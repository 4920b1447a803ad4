/*
 * Queues a print job by raw RPC before sign-in, then reads it back through the library's
 * PrinterService.listJobs. The read must show the job's title, status, copies, grayscale, MIME
 * type and service id. Another printer id must get an empty list.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.ServiceUtil;
import com.fenvilix.torvoza.api.printing.Job;
import com.fenvilix.torvoza.api.printing.PrinterService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** Through the client library: a printer's job list from the server: the queued job, waiting; another printer has none. */
public class PrintJobsTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		String id = cloud.file("0", "notes.txt", "text/plain", System.currentTimeMillis(), "print me".getBytes(StandardCharsets.UTF_8));
		// The filedurl is built from the device, the service and the file id, the same form a
		// print feature gives.
		rpc(cloud.token, "printFile", "deviceid", cloud.dev, "serviceid", "printer1", "filedurl",
				"pp://" + cloud.dev + ":" + cloud.svc + ":" + id, "numcopies", "3", "grayscale", "1");
		signInToMenu();

		FileService cloudService = ServiceUtil.getCloudService(SessionProvider.getSession());
		List<Job> jobs = printer(cloudService, "printer1").listJobs();
		assertEquals(1, jobs.size());
		Job job = jobs.get(0);
		assertEquals("notes.txt", job.getTitle());
		assertEquals(Job.Status.Waiting, job.getStatus());
		assertEquals(Integer.valueOf(3), job.getCopies());
		assertEquals(Boolean.TRUE, job.getGrayscale());
		assertEquals("text/plain", job.getMimetype());
		assertEquals("printer1", job.getServiceid());
		// printer2 is on the same device, so an empty list shows that jobs are filtered by service
		// id.
		assertTrue(printer(cloudService, "printer2").listJobs().isEmpty());
	}

	/**
	 * Builds printer handles that differ only in service id; the other arguments are fixed.
	 */
	private static PrinterService printer(FileService on, String id) {
		return new PrinterService(on.getDevice(), id, 0, PrinterService.TYPE, "Office", "1.0", true, false, 0, null, "0/0", "0");
	}
}
