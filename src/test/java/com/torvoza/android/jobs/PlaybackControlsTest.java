package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.graphics.drawable.GradientDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvoza.android.R;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.music.ui.PlaybackActivity;
import com.torvoza.android.music.ui.SongsFragment;
import com.torvoza.android.util.CheckableImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The player screen's controls act on MusicService's queue and show its state; Delete in its menu removes the song and stops playback. */
public class PlaybackControlsTest extends MusicJob {
	@Test
	public void job() throws Exception {
		FilesJobBase.Cloud cloud = songs();
		signInToMenu();
		AbsListView songs = openTab(0, SongsFragment.class);
		waitForRows(songs, "Blue.mp3, Green.mp3, Red.mp3");
		songs.performItemClick(null, 0, 0);
		idle();
		PlaybackActivity screen = follow(PlaybackActivity.class);
		assertEquals(State.STARTED, player().getState());
		assertEquals(R.drawable.music_play_enabled, image(R.id.play));

		click(R.id.play);
		assertEquals(State.PAUSED, player().getState());
		assertEquals(R.drawable.music_prev_disabled, image(R.id.play));
		click(R.id.play);
		assertEquals(State.STARTED, player().getState());

		click(R.id.next);
		assertEquals("Green.mp3", screen.getActionBar().getTitle());
		assertEquals(1, MusicService.getSongIndex());
		click(R.id.prev);
		assertEquals("Blue.mp3", screen.getActionBar().getTitle());
		click(R.id.prev); // wraps to the last song
		assertEquals("Red.mp3", screen.getActionBar().getTitle());

		// Skip back 10 s (whole seconds), the seek bar, and "previous" after 5 s restarting the song.
		ShadowMediaPlayer player = player();
		player.setCurrentPosition(25700);
		click(R.id.ten_sec_back);
		assertEquals(15000, MusicService.getCurrentPosition());
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		click(R.id.play);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
		idle();
		click(R.id.play);
		assertEquals(61, bar.getProgress() / 1000);
		assertEquals("01:01", ((TextView) view(R.id.playTimeTextView)).getText().toString());
		assertEquals("03:00", ((TextView) view(R.id.durationTextView)).getText().toString());
		click(R.id.prev);
		assertEquals(0, MusicService.getCurrentPosition());
		assertEquals("Red.mp3", screen.getActionBar().getTitle());

		// Shuffle on; repeat cycles none, all, once (once turns shuffle off), each with its own look.
		CheckableImageView shuffle = (CheckableImageView) view(R.id.shuffle);
		int none = look(R.id.repeat);
		click(R.id.shuffle);
		assertTrue(MusicService.isShuffle() && shuffle.isChecked());
		click(R.id.repeat);
		assertEquals(MusicService.Repeat.All, MusicService.getRepeatState());
		int all = look(R.id.repeat);
		click(R.id.repeat);
		assertEquals(MusicService.Repeat.Once, MusicService.getRepeatState());
		assertFalse(MusicService.isShuffle() || shuffle.isChecked());
		int once = look(R.id.repeat);
		assertTrue(none != all && all != once && once != none);
		// A song that ends under "repeat once" plays again.
		player.invokeCompletionListener();
		idle();
		assertEquals("Red.mp3", MusicService.getLoaded().getName());
		assertEquals(State.STARTED, player.getState());
		click(R.id.repeat);
		assertEquals(MusicService.Repeat.None, MusicService.getRepeatState());
		assertEquals(none, look(R.id.repeat));

		// Delete (menu of the playing song): confirmed, the file leaves the server and playback stops.
		option(screen, string(R.string.delete));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("playback stopped", () -> MusicService.getLoaded() == null);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(R.id.full_list_item_image));
		assertFalse(FilesJobBase.rpc(cloud.token, "listFiles", "deviceid", cloud.dev, "serviceid", cloud.svc, "parentid", "0").toString()
				.contains("Red.mp3"));
	}

	/** The drawable resource an image button shows. */
	private int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** The colour the repeat button shows now. */
	private int look(int id) {
		return ((GradientDrawable) ((ImageView) view(id)).getDrawable().getCurrent()).getColor().getDefaultColor();
	}
}
