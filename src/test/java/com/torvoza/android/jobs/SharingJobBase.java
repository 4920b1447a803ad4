package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.AbsListView;

import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.pref.ui.Preferences;
import com.torvoza.android.util.ActionModeListAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the sharing, settings and upgrade job tests: multi-select actions, dialogs, links, chooser intents. */
public abstract class SharingJobBase extends FilesJobBase {

	/** Long-presses these rows (multi-select) and taps the action with that title. */
	protected void select(String title, String... names) throws Exception {
		RoboMenu menu = actionMenu(names);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((RoboMenuItem) menu.getItem(i)).click();
				idle();
				return;
			}
		fail("no action " + title + " in " + titles(menu));
	}

	/** The titles of the multi-select actions for these rows (the selection is then ended). */
	protected String actions(String... names) throws Exception {
		RoboMenu menu = actionMenu(names);
		mode.finish();
		idle();
		return titles(menu);
	}

	private ActionMode mode;

	private RoboMenu actionMenu(String... names) throws Exception {
		AbsListView list = list();
		for (String name : names)
			longPressRow(name);
		ActionModeListAdapter adapter = (ActionModeListAdapter) list.getOnItemLongClickListener();
		java.lang.reflect.Field f = ActionModeListAdapter.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		mode = (ActionMode) f.get(adapter);
		RoboMenu menu = new RoboMenu(current);
		adapter.onPrepareActionMode(mode, menu);
		return menu;
	}

	private static String titles(RoboMenu menu) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			titles.append(menu.getItem(i).getTitle()).append("; ");
		return titles.toString();
	}

	/** The latest dialog shown that holds this view. */
	protected static Dialog dialogWith(int viewId) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(viewId) != null)
				found = d;
		assertNotNull("dialog shown", found);
		return found;
	}

	/** Waits for the app to start the system chooser and returns the intent it wraps. */
	protected static Intent waitForChooser() throws Exception {
		Intent chooser = waitForStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** From the menu: the Settings row opens the settings screen. */
	protected Preferences openSettings() throws Exception {
		while (nextStarted() != null) {
		}
		clickMenuRow(MenuFragment.Item.Settings);
		return follow(Preferences.class);
	}

	/** GET of a URL: status, then the body (or "" for an error). */
	protected static Object[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int code = c.getResponseCode();
		try (InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream()) {
			return new Object[] { code, code < 300 ? in.readAllBytes() : new byte[0] };
		}
	}
}
