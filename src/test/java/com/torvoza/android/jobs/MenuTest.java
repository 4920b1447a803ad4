/*
 * Signs in, then taps the side-menu rows in turn. After each tap it checks that the fragment under
 * the menu's last tag is shown and has the expected type. Settings is checked by the activity it
 * starts instead.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment.Item;
import com.torvoza.android.files.ui.FavoritesFragment;
import com.torvoza.android.files.ui.FileServiceFragment;
import com.torvoza.android.files.ui.FilesFragment;
import com.torvoza.android.files.ui.PhotosFragment;
import com.torvoza.android.files.ui.PhotosTimelineFragmentNoTab;
import com.torvoza.android.music.ui.MusicFragment;
import com.torvoza.android.pref.ui.Preferences;

import org.junit.Test;

/** The side menu's rows open their screens. */
public class MenuTest extends JobTest {
	/**
	 * Looks the fragment up by the tag the menu recorded last, so it follows the latest row tap.
	 * The assertion fails if that fragment is not added or is hidden.
	 */
	private Fragment shown(MenuActivity menu) {
		Fragment f = menu.getFragmentManager().findFragmentByTag(menu.getLastFragTag());
		assertTrue(f.isAdded() && !f.isHidden());
		return f;
	}

	@Test
	public void job() throws Exception {
		MenuActivity menu = signInToMenu();
		// The first content is the Files row: one device with one service and no albums opens it directly.
		assertTrue(shown(menu) instanceof FileServiceFragment || shown(menu) instanceof FilesFragment);
		clickMenuRow(Item.Photos);
		assertTrue(shown(menu) instanceof PhotosFragment || shown(menu) instanceof PhotosTimelineFragmentNoTab);
		clickMenuRow(Item.Music);
		assertTrue(shown(menu) instanceof MusicFragment);
		clickMenuRow(Item.Favorites);
		assertTrue(shown(menu) instanceof FavoritesFragment);
		// Drains every activity started so far, so the next nextStarted() gives the one Settings
		// starts.
		while (nextStarted() != null) {
		}
		clickMenuRow(Item.Settings);
		assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
	}
}
