/*
 * Plays a song from the Songs tab and checks each effect, first with no network and then with the
 * network restored. The test drains earlier activity starts so that every later nextStarted check
 * sees only what the tap caused. The offline tap must leave nothing loaded. The online tap must
 * fill MusicService's queue and stream the song's URL into the shadow player. It must also post an
 * ongoing notification that opens PlaybackActivity.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AbsListView;

import com.torvoza.android.R;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.music.ui.PlaybackActivity;
import com.torvoza.android.music.ui.SongsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Tapping a song plays it (queue of the list's songs, stream of its URL, notification, player screen); offline, a toast. */
public class PlaySongTest extends MusicJob {
	@Test
	public void job() throws Exception {
		songs();
		signInToMenu();
		AbsListView songs = openTab(0, SongsFragment.class);
		waitForRows(songs, "Blue.mp3, Green.mp3, Red.mp3");
		// Empties the queue of started intents, so the offline check below sees only what the tap
		// starts.
		while (nextStarted() != null) {
		}

		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Position 1 of the sorted rows Blue, Green, Red is Green.mp3.
		songs.performItemClick(null, 1, 1);
		idle();
		assertEquals(string(R.id.text), toast());
		assertNull(nextStarted());
		assertNull(MusicService.getLoaded());

		shadowOf(cm).setActiveNetworkInfo(network);
		songs.performItemClick(null, 1, 1);
		idle();
		PlaybackActivity screen = follow(PlaybackActivity.class);
		// The queue holds every row of the list, not only the tapped song.
		assertEquals(3, MusicService.getPlaylistSize());
		assertEquals(1, MusicService.getSongIndex());
		assertEquals("Green.mp3", screen.getActionBar().getTitle());
		ShadowMediaPlayer player = player();
		String url = MusicService.getLoaded().getFileUrl();
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		// Fetches the streamed URL for real and compares it with the bytes mp3 builds from these
		// arguments.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertArrayEquals(mp3("Ann", "First", "Jazz"), in.readAllBytes());
		}
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(MusicService.isPlaying());

		Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(R.id.full_list_item_image);
		assertEquals("Green.mp3", shadowOf(n).getContentText());
		assertEquals(PlaybackActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// FLAG_ONGOING_EVENT keeps the playback notification from being swiped away.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}
}
