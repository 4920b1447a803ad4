/*
 * Checks that the Playlists tab lists two server playlists and that opening one shows the songs
 * linked into it.
 */
package com.torvoza.android.jobs;

import android.widget.AbsListView;

import com.torvoza.android.music.ui.PlaylistsFragment;

import org.junit.Test;

/** The Playlists tab lists the user's playlists; a playlist opens its songs. */
public class PlaylistsTest extends MusicJob {
	@Test
	public void job() throws Exception {
		FilesJobBase.Cloud cloud = songs();
		String road = cloud.create("0", "Road", 13, "", time(2024, 2, 1));
		cloud.create("0", "Calm", 13, "", time(2024, 2, 2));
		// Each link points at a song through a reference built from the device, the service and
		// the song's id.
		for (String song : new String[] { "Red.mp3", "Blue.mp3" })
			FilesJobBase.rpc(cloud.token, "createLink", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid", road,
					"filename", song, "title", song, "reference", "xcepp://" + cloud.dev + ":" + cloud.svc + ":" + ids.get(song));
		signInToMenu();

		AbsListView playlists = openTab(4, PlaylistsFragment.class);
		waitForRows(playlists, "Calm 2/2/24, Road 2/1/24");
		playlists.performItemClick(null, 1, 1);
		idle();
		// Road's songs are shown as Blue then Red, although they were linked Red first.
		waitForRows(shownList(), "Blue.mp3, Red.mp3");
	}
}
