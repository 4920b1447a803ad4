package com.torvoza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

/**
 * Base of the job tests: the replacement server runs once per test class (one JVM each), the app
 * finds it through its own ".torvoza_custom" file in Downloads, written before the application is
 * created (lazily, on first use), and the screens the app starts are launched the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = AndroidServiceIntents.class)
public abstract class JobTest {

	protected static final String EMAIL = "user@example.org", PASSWORD = "pass word 1";
	protected static int port;

	/** The screen now shown (the last one launched by {@link #launch} or {@link #follow}). */
	protected Activity current;
	private ActivityController<? extends Activity> controller;
	/** Prints each screen as it shows (the start command sets it). */
	protected boolean printScreens;

	@BeforeClass
	public static void startServer() throws Exception {
		port = CloudServer.start(0, Files.createTempDirectory("cloud").toFile());
		signUp(EMAIL, PASSWORD);
	}

	@AfterClass
	public static void stopServer() {
		CloudServer.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		if (Boolean.getBoolean("jobs.log"))
			org.robolectric.shadows.ShadowLog.stream = System.out;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		String url = "http://127.0.0.1:" + port + "/";
		Files.writeString(new File(dir, ".torvoza_custom").toPath(), "url_api=" + url + "\nurl_auth=" + url + "svc/auth/\n");
	}

	/** The server's sign-up call (createUser); true if it made the account. */
	protected static boolean signUp(String email, String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/svc/api/json/createUser?email="
				+ URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8").replace("+", "%20"))
				.openConnection();
		int code = c.getResponseCode();
		try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
			in.readAllBytes();
		}
		return code == 200;
	}

	/** The application as Android creates it (its onCreate runs on first use). */
	protected static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** Runs what is due on the main looper (posts from background threads included). */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background threads keep working), or fails after ~20 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (Boolean.TRUE.equals(condition.call()))
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Starts an activity the way Android would and makes it current: create, then start, resume and
	 * show unless it finished in onCreate (then it is destroyed). The screen it covers is paused and
	 * stopped, and destroyed if it had finished.
	 */
	protected <T extends Activity> T launch(Intent intent) {
		app();
		ActivityController<? extends Activity> prev = controller;
		if (prev != null && !prev.get().isDestroyed())
			prev.pause();
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
			if (c.get().isFinishing())
				c.destroy();
			else
				c.start().postCreate(null).resume().visible();
			controller = c;
			current = c.get();
			if (printScreens)
				System.out.println("screen: " + cls.getName() + (current.isFinishing() ? " (finished at once)" : ""));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (prev != null && !prev.get().isDestroyed()) {
			prev.stop();
			if (prev.get().isFinishing())
				prev.destroy();
		}
		idle();
		@SuppressWarnings("unchecked")
		T t = (T) current;
		return t;
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	/** The next activity intent the app started (null if none yet); it is taken off the list. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent (not launched). */
	protected static Intent waitForStarted() throws Exception {
		final Intent[] got = new Intent[1];
		waitFor("an activity to start", () -> (got[0] = nextStarted()) != null);
		return got[0];
	}

	/** Waits for the app to start the next activity, launches it, and checks its class. */
	protected <T extends Activity> T follow(Class<T> expected) throws Exception {
		Intent i = waitForStarted();
		assertEquals("next screen", expected.getName(), i.getComponent().getClassName());
		return launch(i);
	}

	/** Follows started activities until one of the given class shows (at most 10 screens). */
	protected <T extends Activity> T followTo(Class<T> expected) throws Exception {
		for (int n = 0; n < 10 && !expected.isInstance(current); n++)
			launch(waitForStarted());
		assertEquals("screen", expected.getName(), current.getClass().getName());
		return expected.cast(current);
	}

	/** Starts the app from its launcher activity and follows to the first screen that is not a splash. */
	protected Activity startApp() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).setClassName(app(), com.torvoza.android.login.Splash.class.getName())
				.addCategory(Intent.CATEGORY_LAUNCHER));
		while (current.getClass().getSimpleName().startsWith("Splash"))
			launch(waitForStarted());
		return current;
	}

	/**
	 * On LoginPage (reached from a fresh start through IntroPage if not shown yet): types the
	 * credentials, ticks the terms and taps sign-in.
	 */
	protected void enterCredentials(String email, String password) throws Exception {
		if (!(current instanceof com.torvoza.android.login.ui.LoginPage) || current.isFinishing()) {
			assertEquals("IntroPage", startApp().getClass().getSimpleName());
			click(com.bezeq.cloud.android.R.id.intro_sign_in_btn);
			follow(com.torvoza.android.login.ui.LoginPage.class);
		}
		((TextView) view(com.bezeq.cloud.android.R.id.email)).setText(email);
		((TextView) view(com.bezeq.cloud.android.R.id.password)).setText(password);
		CheckBox terms = (CheckBox) view(com.bezeq.cloud.android.R.id.terms_checkbox);
		if (!terms.isChecked())
			terms.performClick();
		click(com.bezeq.cloud.android.R.id.loginBtn);
	}

	/** Signs in with the test user and follows to the first screen after Splash2 (Tour or menu). */
	protected Activity signIn() throws Exception {
		enterCredentials(EMAIL, PASSWORD);
		follow(com.torvoza.android.login.ui.Splash2.class);
		launch(waitForStarted());
		return current;
	}

	/** Signs in and goes on as a first-time user would: through the tour and the backup prompt (declined) to the menu. */
	protected com.torvoza.android.base.ui.MenuActivity signInToMenu() throws Exception {
		signIn();
		if (current instanceof com.torvoza.android.login.ui.Tour)
			finishTour();
		if (current instanceof com.torvoza.android.base.ui.MenuActivity && current.isFinishing())
			follow(com.torvoza.android.login.ui.BackupEnableMessageActivity.class);
		if (current instanceof com.torvoza.android.login.ui.BackupEnableMessageActivity) {
			click(com.bezeq.cloud.android.R.id.finish_tour_btn_cancel);
			follow(com.torvoza.android.base.ui.MenuActivity.class);
		}
		assertEquals("MenuActivity", current.getClass().getSimpleName());
		return (com.torvoza.android.base.ui.MenuActivity) current;
	}

	/** On the Tour: swipes to the last page and ends the tour there (finish, or skip the offer); follows to the menu. */
	protected void finishTour() throws Exception {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view(com.bezeq.cloud.android.R.id.content_frame);
		int last = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(last, false);
		idle();
		View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(last).getView();
		View end = page.findViewById(com.bezeq.cloud.android.R.id.tour_skip_upgrade_btn);
		assertTrue("tour ends", (end != null ? end : page.findViewById(com.bezeq.cloud.android.R.id.finish_tour_btn)).performClick());
		idle();
		follow(com.torvoza.android.base.ui.MenuActivity.class);
	}

	/** On MenuActivity: taps the side-menu row of that item (as MenuFragment lists it); fails if the row is not shown. */
	protected void clickMenuRow(com.torvoza.android.base.ui.MenuFragment.Item item) {
		android.widget.ListView list = (android.widget.ListView) view(com.bezeq.cloud.android.R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == item) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		fail("menu row " + item + " not shown");
	}

	/** Presses Back on the current screen. */
	protected void back() {
		current.onBackPressed();
		idle();
	}

	/** On a PreferenceActivity: taps the preference with that key (as its list row would). */
	@SuppressWarnings("deprecation")
	protected void clickPreference(String key) {
		android.preference.PreferenceActivity pa = (android.preference.PreferenceActivity) current;
		android.preference.Preference p = pa.findPreference(key);
		assertTrue("preference " + key, p != null);
		android.widget.ListAdapter rows = pa.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p) {
				pa.getPreferenceScreen().onItemClick(pa.getListView(), null, i, i);
				idle();
				return;
			}
		fail("preference " + key + " not listed");
	}

	/** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest AlertDialog. */
	protected static void clickDialogButton(int which) {
		android.app.AlertDialog d = (android.app.AlertDialog) dialog();
		assertTrue("dialog shown", d != null && d.isShowing());
		assertTrue(d.getButton(which).performClick());
		idle();
	}

	protected View view(int id) {
		View v = current.findViewById(id);
		if (v == null)
			fail("view " + current.getResources().getResourceEntryName(id) + " not in " + current.getClass().getSimpleName());
		return v;
	}

	protected void click(int id) {
		assertTrue("click", view(id).performClick());
		idle();
	}

	/** All text in a view tree, joined by newlines. */
	protected static String text(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}

	/** The text of the latest toast (plain or with the app's own view), or null. */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		return t.getView() != null ? text(t.getView()).trim() : ShadowToast.getTextOfLatestToast();
	}

	/** The latest dialog shown, or null. */
	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String string(int id) {
		return app().getString(id);
	}
}
