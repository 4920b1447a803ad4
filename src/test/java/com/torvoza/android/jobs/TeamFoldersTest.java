package com.torvoza.android.jobs;

import com.torvoza.android.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Browse the folders others share ("collaborated folders"), refresh that list. */
public class TeamFoldersTest extends FilesJobBase {

	/** The owner shares a new folder with the test user, full access. */
	private static void share(Cloud owner, String name, String file) throws Exception {
		String folder = owner.folder("0", name);
		owner.file(folder, file, "text/plain", System.currentTimeMillis(), "x".getBytes(StandardCharsets.UTF_8));
		String album = rpc(owner.token, "createAlbum", "type", "1", "name", name, "albumtype", "1", "secure", "0")
				.getAsJsonObject("album").get("albumid").getAsString();
		rpc(owner.token, "addAlbumFile", "albumid", album, "deviceid", owner.dev, "serviceid", owner.svc, "fileid", folder,
				"name", name, "filename", name, "type", "1");
		rpc(owner.token, "addAlbumShare", "albumid", album, "email", EMAIL, "perms", "upload");
	}

	@Test
	public void job() throws Exception {
		signUp("owner@example.org", "owner pw");
		Cloud owner = new Cloud("owner@example.org", "owner pw");
		share(owner, "Team", "plan.txt");

		signInToMenu();
		waitForRows("Files", "My Cloud", string(R.string.collaborated_folders));
		tapRow(string(R.string.collaborated_folders));
		waitForRows("collaborated folders", "Team");
		tapRow("Team");
		waitForRows("Team's files", "plan.txt");
		back();

		// A folder shared meanwhile shows after Refresh (the session is renewed behind a dialog).
		share(owner, "Board", "minutes.txt");
		option(R.id.progress);
		waitForRows("collaborated folders refreshed", "Board", "Team");
	}
}
