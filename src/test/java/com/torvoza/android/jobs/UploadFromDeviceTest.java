/*
 * Offers three device files in turn through the upload option. Tool.EXE and a file one byte over
 * 512 MB each get the restricted-file toast. Only report.txt reaches the server, and the server is
 * then checked to hold no Tool.EXE.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bezeq.cloud.android.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

/** The upload option on the Files screen sends files picked on the device; executables and files over 512 MB are refused. */
public class UploadFromDeviceTest extends UploadJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		File tool = deviceFile("Download", "Tool.EXE", new byte[] { 'M', 'Z' });
		uploadFromDevice(tool);
		assertEquals(string(R.string.upload_restricted_file), toast());

		File big = deviceFile("Movies", "big.mp4", new byte[0]);
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// Sizes the file to 512*1024*1024+1 = 536870913 bytes without writing them, one byte
			// past the limit.
			f.setLength(512L * 1024 * 1024 + 1);
		}
		uploadFromDevice(big);
		assertEquals(string(R.string.upload_restricted_file), toast());
		// Removes the large file from device storage once the refusal has been checked.
		big.delete();

		byte[] bytes = "quarterly report\n".getBytes("UTF-8");
		uploadFromDevice(deviceFile("Documents", "report.txt", bytes));
		waitForServerFile("report.txt", bytes);
		// This runs after report.txt has arrived, so a queued executable would have had the same
		// chance to reach the server.
		assertTrue(serverFile("Tool.EXE") == null);
	}
}
