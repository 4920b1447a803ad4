/*
 * Runs the library end to end against CloudServer, started in-process on a free port with a
 * temporary data directory. startServer() points the library's service URL at that server and
 * makes one account for the whole class. Each test then signs in afresh through signIn(), which
 * also installs the session and initialises the cached user, and works on that account's cloud
 * storage. The account and its files are shared by every test in the class.
 */
package com.fenvilix.torvoza.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.NotAuthorizedException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.Device;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.FilesList;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.fs.ServiceUtil;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.fenvilix.torvoza.api.user.Plan;
import com.fenvilix.torvoza.api.user.UserCached;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.CloudServer;

/**
 * The library against the replacement server (stubs/server) run in-process: sign-in, folders,
 * upload and download, search.
 */
public class CloudServerTest {

	private static final String EMAIL = "tester@example.org", PASSWORD = "pass word+1";

	@BeforeClass
	public static void startServer() throws Exception {
		// The port CloudServer returns is used to build the service URL the library calls.
		int port = CloudServer.start(0, Files.createTempDirectory("cloud-test").toFile());
		CustomParams.SERVICE_URL = "http://127.0.0.1:" + port + "/";
		CustomParams.SERVICE_URL_AUTH = null;
		// The call classes read the URL once when they load.
		assertEquals("HTTPUtils loaded before this test set its URL", CustomParams.SERVICE_URL, HTTPUtils.getServiceUrl());
		// The account is made once; each test signs in to it, so files created by one test remain
		// visible to the others.
		assertNotNull(TorvozaAPI.createAccount(EMAIL, PASSWORD));
	}

	@AfterClass
	public static void stopServer() {
		CloudServer.stop();
	}

	private static TorvozaAPI signIn() throws Exception {
		TorvozaAPI api = TorvozaAPI.login(EMAIL, PASSWORD, true);
		// The new sign-in becomes the session the library uses, and init() on the cached user runs
		// before any of its lists are read.
		SessionProvider.setSession(api);
		((UserCached) api.getUser()).init();
		return api;
	}

	private static FileService cloud() throws Exception {
		return ServiceUtil.getCloudService(signIn());
	}

	/**
	 * Casts each listed element to AbstractFile; an element of another type would throw
	 * ClassCastException.
	 */
	private static List<String> names(FilesList files) {
		List<String> names = new ArrayList<String>();
		for (Object f : files)
			names.add(((AbstractFile) f).getName());
		return names;
	}

	@Test
	public void signInLoadsDevicesServicesAndPlans() throws Exception {
		UserCached user = (UserCached) signIn().getUser();
		assertEquals(EMAIL, user.getEmail());
		List<Device> devices = user.listDevices();
		// A fresh account is expected to hold exactly one device, the cloud one, and one service
		// that still has free space.
		assertEquals(1, devices.size());
		assertTrue(devices.get(0).isTorvozaCloud());
		assertEquals(1, user.listServices().size());
		assertTrue(user.listServices().get(0).getFreeSpace() > 0);
		List<Plan> plans = user.listActivePlans();
		assertEquals("POGOPLAN-MCLOUDFREE", plans.get(0).getName());
		assertEquals("POGOPLAN-MCLOUD", user.listAvailablePlans().get(0).getName());
		assertNotNull(user.getFavoritesFile());
	}

	@Test(expected = NotAuthorizedException.class)
	public void wrongPasswordIsNotAuthorized() throws Exception {
		TorvozaAPI.login(EMAIL, "wrong", true);
	}

	@Test
	public void createFolderThenListIt() throws Exception {
		FileService cloud = cloud();
		OwnerFile folder = cloud.createFolder("Docs & Notes", null);
		assertEquals(AbstractFile.TYPE.DIRECTORY, folder.getType());
		// Lists the first 100 entries sorted by name. Only containment is checked, because other
		// tests may already have added files.
		assertTrue(names(cloud.listFiles(0, 100, null, SortCriteria.Ascending.NAME, null)).contains("Docs & Notes"));
	}

	@Test
	public void uploadThenDownloadTheSameBytes() throws Exception {
		FileService cloud = cloud();
		byte[] bytes = "hello, cloud\n".getBytes(StandardCharsets.UTF_8);
		File local = File.createTempFile("upload", ".txt");
		Files.write(local.toPath(), bytes);
		// The file record is created first, with no content. UploadProgress then sends the local
		// bytes into it, and the size read back by id must equal the byte count, 13 here.
		OwnerFile dest = cloud.createFile("0", null, "hello.txt", AbstractFile.TYPE.REGULAR, null, "text/plain",
				local.lastModified());
		new UploadProgress(null, local, dest, "text/plain", false).upload();
		assertEquals(bytes.length, cloud.getFileByFileId(dest.getId()).getSize());
		// Downloads through the file's own URL with plain java.net streams rather than the
		// library, and compares the result byte for byte.
		try (InputStream in = new URL(dest.getFileUrl()).openStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}

	@Test
	public void searchFindsFilesByName() throws Exception {
		FileService cloud = cloud();
		// No content is uploaded; only the record with its name and MIME type is made.
		cloud.createFile("0", null, "Report 2026.pdf", AbstractFile.TYPE.REGULAR, null, "application/pdf", 1L);
		// The lowercase query has to match the capitalised name, so the search must ignore case.
		// Exactly one hit also requires that no other file in the shared account contains the
		// word.
		FilesList found = cloud.searchFiles(SearchCriteria.NAME.fileNameContains("report"), 0, 50,
				SortCriteria.Ascending.NAME);
		assertEquals(1, found.size());
		assertEquals("Report 2026.pdf", ((AbstractFile) found.get(0)).getName());
	}
}
