package com.torvoza.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.CollectionsHandlerImpl;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.fs.ServiceUtil;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.fenvilix.torvoza.api.user.UserCached;
import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment.Item;
import com.torvoza.android.files.ui.PhotosTimelineFlatFragmentNew3;
import com.torvoza.android.files.ui.VisualMediaCollectionsFragment;
import com.torvoza.android.util.ActionModeListAdapter;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Shared steps of the photo, album and viewer jobs: files uploaded by the run, the Photos screen. */
public abstract class PhotosJob extends JobTest {

	/** A time in the given month (1-12) of a year. */
	static long time(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 12, 0);
		return c.getTimeInMillis();
	}

	/** A PNG of w x h pixels in one colour. */
	static byte[] png(int w, int h, Color color) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static FileService cloud() throws Exception {
		return ServiceUtil.getCloudService(SessionProvider.getSession());
	}

	/** Uploads the bytes to the cloud root with the app's client library (signed in), taken at the given time. */
	static OwnerFile upload(String name, String mimetype, byte[] bytes, long time) throws Exception {
		File local = new File(app().getCacheDir(), name);
		Files.write(local.toPath(), bytes);
		OwnerFile dest = cloud().createFile("0", null, name, AbstractFile.TYPE.REGULAR, null, mimetype, time);
		new UploadProgress(null, local, dest, mimetype, false).upload();
		return dest;
	}

	/** Makes a photo album holding the files with the app's client library (as "add to album" does). */
	static OwnerFile album(String name, OwnerFile... files) throws Exception {
		final UserCached user = (UserCached) SessionProvider.getSession().getUser();
		waitFor("albums loaded", () -> user.listVisualMediaCollections() != null);
		OwnerFile album = user.createNewVisualMediaCollection(name);
		user.addToCollection(album, Arrays.asList(files));
		return album;
	}

	/** The photo albums the server holds now, by name. */
	static String serverAlbums() throws Exception {
		return names(new CollectionsHandlerImpl(SessionProvider.getSession()).listAlbums());
	}

	/** What the server holds in a folder or album now, by name. */
	static String serverNames(OwnerFile dir) throws Exception {
		return names(dir.listFiles(0, 100, null, null, null));
	}

	static String names(List<? extends Entity> files) {
		StringBuilder b = new StringBuilder();
		for (Entity f : files)
			b.append(b.length() > 0 ? ", " : "").append(f.getName());
		return b.toString();
	}

	/** Opens Photos, then its albums tab, and waits for the album list to show these names. */
	AbsListView openAlbums(String names) throws Exception {
		clickMenuRow(Item.Photos);
		timeline();
		ActionBar bar = current.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		AbsListView list = grid(fragment(VisualMediaCollectionsFragment.class.getName()));
		waitForNames(list, names);
		return list;
	}

	/** Installs an app that views this MIME type (e.g. "video/*") from http and file addresses. */
	static void installViewer(String type) throws Exception {
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View" + type.hashCode());
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		pm.addIntentFilterForActivity(viewer, filter);
		filter = new IntentFilter(filter);
		filter.addDataScheme("http");
		filter.addDataScheme("file");
		pm.addIntentFilterForActivity(viewer, filter);
	}

	/** The bytes at an address the app hands on. */
	static byte[] fetch(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Opens the Photos row and waits for the timeline grid to hold that many items. */
	PhotosTimelineFlatFragmentNew3 openTimeline(int count) throws Exception {
		clickMenuRow(Item.Photos);
		PhotosTimelineFlatFragmentNew3 f = timeline();
		waitFor(count + " items in the grid", () -> grid(f).getCount() == count);
		return f;
	}

	PhotosTimelineFlatFragmentNew3 timeline() throws Exception {
		return (PhotosTimelineFlatFragmentNew3) fragment(PhotosTimelineFlatFragmentNew3.class.getName());
	}

	/** The content fragment MenuActivity shows on top, once it has its view. */
	Fragment shown() throws Exception {
		return fragment(null);
	}

	/** The fragment with that tag (null: the one on top), once it has its view. */
	Fragment fragment(String tag) throws Exception {
		final Fragment[] f = new Fragment[1];
		waitFor(tag + " shown", () -> (f[0] = current.getFragmentManager().findFragmentByTag(tag != null ? tag
				: ((MenuActivity) current).getLastFragTag())) != null && f[0].getView() != null);
		return f[0];
	}

	/** Waits for the image view to show a picture loaded from the server and returns it. */
	static Bitmap picture(final ImageView view) throws Exception {
		waitFor("picture loaded", () -> view.getDrawable() instanceof BitmapDrawable || view.getDrawable() instanceof IBitmapDrawable);
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap()
				: ((IBitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Builds the options menu of the screen as the action bar would and taps the item with that title. */
	static void option(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		click(menu, title);
	}

	/** Long-presses the items (multi-select) and taps the action with that title. */
	static void select(AbsListView list, String title, int... positions) throws Exception {
		for (int p : positions)
			list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getItemIdAtPosition(p));
		idle();
		ActionModeListAdapter selection = (ActionModeListAdapter) list.getOnItemLongClickListener();
		java.lang.reflect.Field f = ActionModeListAdapter.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		RoboMenu menu = new RoboMenu(list.getContext());
		selection.onPrepareActionMode((ActionMode) f.get(selection), menu);
		click(menu, title);
	}

	private static void click(RoboMenu menu, String title) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				((RoboMenuItem) menu.getItem(i)).click();
				idle();
				return;
			}
			titles.append(menu.getItem(i).getTitle()).append("; ");
		}
		fail("no option " + title + " in " + titles);
	}

	/** Lets the app's short delays pass (e.g. the side menu closing after a screen opens). */
	static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs a frame-by-frame animation (fling, zoom) for that long; idleFor would spin, the clock standing still. */
	static void frames(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int n = 0; n < 20 && !looper.isIdle()
					&& looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++)
				looper.runOneTask();
		}
	}

	/** Back once the side menu has closed; pops the fragment back stack as Android does (Robolectric only finishes). */
	@Override
	protected void back() {
		pass(100);
		boolean fragments = current.getFragmentManager().getBackStackEntryCount() > 0;
		super.back();
		if (fragments && current.isFinishing()) {
			shadowOf(current).resetIsFinishing();
			current.getFragmentManager().popBackStackImmediate();
			idle();
		}
	}

	/** Waits for a list to hold exactly these names, in order. */
	static void waitForNames(final AbsListView list, final String names) throws Exception {
		waitFor("list " + names, () -> names.equals(names(list)));
	}

	static String names(AbsListView list) {
		List<Entity> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add((Entity) list.getItemAtPosition(i));
		return names(items);
	}

	static AbsListView grid(Fragment timeline) {
		View v = timeline.getView(), g = v.findViewById(R.id.grid_layout);
		AbsListView grid = (AbsListView) (g != null ? g : v).findViewById(R.id.list);
		assertTrue("grid shown", grid != null);
		return grid;
	}

	static StickyListHeadersListView months(Fragment timeline) {
		return (StickyListHeadersListView) timeline.getView().findViewById(R.id.months_layout).findViewById(R.id.list);
	}
}
