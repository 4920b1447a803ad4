package com.torvoza.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuFragment.Item;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared steps of the music jobs: songs (MP3 with ID3 tags) uploaded by the run, the Music screen and its tabs. */
public abstract class MusicJob extends PhotosJob {

	/** An MP3 file start: an ID3v2.3 tag with artist, album and genre, then silence. */
	static byte[] mp3(String artist, String album, String genre) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		String[][] tags = { { "TPE1", artist }, { "TALB", album }, { "TCON", genre } };
		for (String[] t : tags) {
			byte[] v = t[1].getBytes(StandardCharsets.ISO_8859_1);
			frames.write(t[0].getBytes(StandardCharsets.ISO_8859_1));
			frames.write(new byte[] { 0, 0, 0, (byte) (v.length + 1), 0, 0, 0 });
			frames.write(v);
		}
		int n = frames.size();
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) });
		frames.writeTo(out);
		out.write(new byte[256]);
		return out.toByteArray();
	}

	/** The file ids of the songs uploaded, by name. */
	static final java.util.Map<String, String> ids = new java.util.HashMap<>();

	/** The test user's session on the server, with three songs uploaded: Blue and Green by Ann (album First, Jazz), Red by Bob (Second, Rock). */
	static FilesJobBase.Cloud songs() throws Exception {
		FilesJobBase.Cloud cloud = new FilesJobBase.Cloud(EMAIL, PASSWORD);
		ids.put("Blue.mp3", cloud.file("0", "Blue.mp3", "audio/mpeg", time(2024, 1, 3), mp3("Ann", "First", "Jazz")));
		ids.put("Red.mp3", cloud.file("0", "Red.mp3", "audio/mpeg", time(2024, 1, 2), mp3("Bob", "Second", "Rock")));
		ids.put("Green.mp3", cloud.file("0", "Green.mp3", "audio/mpeg", time(2024, 1, 1), mp3("Ann", "First", "Jazz")));
		return cloud;
	}

	/** Opens the Music row, selects the tab at that index and returns the tab's list once its fragment shows. */
	AbsListView openTab(int index, Class<? extends Fragment> cls) throws Exception {
		if (!(current.getFragmentManager().findFragmentByTag(((com.torvoza.android.base.ui.MenuActivity) current)
				.getLastFragTag()) instanceof com.torvoza.android.music.ui.MusicFragment))
			clickMenuRow(Item.Music);
		ActionBar bar = current.getActionBar();
		bar.selectTab(bar.getTabAt(index));
		idle();
		final Fragment[] f = new Fragment[1];
		waitFor(cls.getSimpleName() + " shown", () -> (f[0] = current.getFragmentManager().findFragmentByTag(cls.getName())) != null
				&& f[0].getView() != null && !f[0].isDetached());
		AbsListView list = (AbsListView) f[0].getView().findViewById(R.id.list);
		assertTrue("list shown", list != null);
		return list;
	}

	private static final java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();

	/** Every stream plays for 3 minutes and prepares at once; the players the app makes are kept. The player keeps KeepAliveService bound. */
	@org.junit.Before
	public void mediaPlayers() {
		UploadJob.serviceBinds(com.torvoza.android.util.KeepAliveService.class);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The player the app made last, once it has a stream set. */
	static ShadowMediaPlayer player() throws Exception {
		waitFor("a stream set", () -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getDataSource() != null);
		return shadowOf(players.get(players.size() - 1));
	}

	/** The text of the list's rows as shown (hidden parts left out), joined by ", ". */
	static String rows(AbsListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			b.append(b.length() > 0 ? ", " : "").append(shownText(list.getChildAt(i)).trim());
		return b.toString();
	}

	static String shownText(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += shownText(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The list of the content the menu shows on top, once it has its view (the Music screen has none). */
	AbsListView shownList() throws Exception {
		final Fragment[] f = new Fragment[1];
		waitFor("a list shown", () -> (f[0] = current.getFragmentManager().findFragmentByTag(
				((com.torvoza.android.base.ui.MenuActivity) current).getLastFragTag())) != null && f[0].getView() != null);
		return (AbsListView) f[0].getView().findViewById(R.id.list);
	}

	/** Waits until the list shows these rows (as rows() gives them; a regular expression). */
	static void waitForRows(final AbsListView list, final String expected) throws Exception {
		final String[] got = new String[1];
		try {
			waitFor("rows " + expected, () -> {
				list.measure(0, 0);
				list.layout(0, 0, 480, 2000);
				return (got[0] = rows(list)).matches(expected);
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shown: " + got[0] + " (" + list.getCount() + " items)");
		}
	}
}
