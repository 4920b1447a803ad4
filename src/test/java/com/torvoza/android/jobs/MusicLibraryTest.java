/*
 * Signs in and opens the Songs, Artists, Albums and Genres tabs in turn, checking the rows each
 * one lists. Tapping the first artist, the second album and the first genre must each show only
 * that entry's songs.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;

import com.torvoza.android.music.ui.AlbumsFragment;
import com.torvoza.android.music.ui.ArtistsFragment;
import com.torvoza.android.music.ui.GenresFragment;
import com.torvoza.android.music.ui.SongsFragment;

import org.junit.Test;

/** The Music screen's Songs, Artists, Albums and Genres tabs; an artist, album or genre opens its songs. */
public class MusicLibraryTest extends MusicJob {
	@Test
	public void job() throws Exception {
		songs();
		signInToMenu();
		AbsListView songs = openTab(0, SongsFragment.class);
		waitForRows(songs, "Blue.mp3, Green.mp3, Red.mp3");
		// Each title is followed by its own ';', so the five tabs end in a trailing separator.
		String tabs = "";
		for (int i = 0; i < current.getActionBar().getTabCount(); i++)
			tabs += current.getActionBar().getTabAt(i).getText() + ";";
		assertEquals("Songs;Artists;Albums;Genres;Playlists;", tabs);

		AbsListView artists = openTab(1, ArtistsFragment.class);
		waitForRows(artists, "Ann, Bob");
		// Row 0 is Ann, whose songs are expected to be Blue and Green only.
		artists.performItemClick(null, 0, 0);
		idle();
		waitForRows(shownList(), "Blue.mp3, Green.mp3");

		AbsListView albums = openTab(2, AlbumsFragment.class);
		waitForRows(albums, "First, Second");
		// Position 1 is Second, whose only song is Red.
		albums.performItemClick(null, 1, 1);
		idle();
		waitForRows(shownList(), "Red.mp3");

		AbsListView genres = openTab(3, GenresFragment.class);
		waitForRows(genres, "Jazz, Rock");
		genres.performItemClick(null, 0, 0);
		idle();
		waitForRows(shownList(), "Blue.mp3, Green.mp3");
	}
}
