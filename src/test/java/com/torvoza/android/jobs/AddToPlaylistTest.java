/*
 * Signs in and, on the songs tab, puts two songs into a new playlist named in a dialog. It then
 * adds the third song to the same playlist, checking the list shown after each step and finally
 * the playlists tab.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.EditText;

import com.torvoza.android.R;
import com.torvoza.android.music.ui.PlaylistsFragment;
import com.torvoza.android.music.ui.SongsFragment;

import org.junit.Test;

/** Selected songs go into a new playlist (named in a dialog), then another into that playlist; each time it opens. */
public class AddToPlaylistTest extends MusicJob {
	@Test
	public void job() throws Exception {
		songs();
		signInToMenu();
		AbsListView songs = openTab(0, SongsFragment.class);
		// The rows are awaited before selecting, because positions 0, 1 and 2 must be Blue, Green
		// and Red.
		waitForRows(songs, "Blue.mp3, Green.mp3, Red.mp3");

		select(songs, string(R.string.add_to_playlist), 0, 1);
		AlertDialog choose = (AlertDialog) dialog();
		assertEquals(string(R.string.new_playlist), choose.getListView().getAdapter().getItem(0));
		shadowOf(choose).clickOnItem(0);
		AlertDialog name = (AlertDialog) dialog();
		((EditText) shadowOf(name).getView()).setText("Road");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRows(shownList(), "Blue.mp3, Green.mp3");

		// After the playlist screen the songs tab is opened again, and its rows are awaited afresh
		// before position 2 is picked.
		songs = openTab(0, SongsFragment.class);
		waitForRows(songs, "Blue.mp3, Green.mp3, Red.mp3");
		select(songs, string(R.string.add_to_playlist), 2);
		choose = (AlertDialog) dialog();
		// Row 0 is still the new-playlist entry checked above, so the existing playlist follows at
		// row 1.
		assertEquals("Road", choose.getListView().getAdapter().getItem(1));
		shadowOf(choose).clickOnItem(1);
		waitForRows(shownList(), "Blue.mp3, Green.mp3, Red.mp3");

		waitForRows(openTab(4, PlaylistsFragment.class), "Road .*");
	}
}
