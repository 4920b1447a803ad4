package com.torvoza.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;

import com.torvoza.android.R;

import org.junit.Test;

/**
 * A video with a stream goes to the installed player as video/mp4 (a toast when none is installed); one without
 * a stream offers "play original" (transcoding is not offered for the cloud device) and hands on the original file.
 */
public class PlayVideoTest extends PhotosJob {
	@Test
	public void job() throws Exception {
		signInToMenu();
		byte[] mp4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' }, avi = { 'R', 'I', 'F', 'F', 1, 2, 3, 4 };
		upload("clip.mp4", "video/mp4", mp4, time(2024, 5, 2));
		upload("home.avi", "video/x-msvideo", avi, time(2024, 5, 1));
		AbsListView grid = grid(openTimeline(2));
		while (nextStarted() != null) {
		}

		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertNull(nextStarted());
		assertEquals(app().getString(R.string.cannot_play_video, "video/mp4"), toast());

		installViewer("video/*");
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Intent play = nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertArrayEquals(mp4, fetch(play.getDataString()));

		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		AlertDialog options = (AlertDialog) dialog();
		assertEquals(1, options.getListView().getCount());
		shadowOf(options).clickOnItem(0);
		play = nextStarted();
		assertEquals("video/x-msvideo", play.getType());
		assertEquals("home.avi", play.getData().getLastPathSegment());
		assertArrayEquals(avi, fetch(play.getDataString()));
	}
}
