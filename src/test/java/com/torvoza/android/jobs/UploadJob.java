package com.torvoza.android.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ActionMode;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bezeq.cloud.android.R;
import com.torvoza.android.JobTest;
import com.torvoza.android.util.ActionModeListAdapter;
import com.torvoza.android.util.KeepAliveService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the upload and download job tests: device files, the picker, menus, notifications, the server's view. */
abstract class UploadJob extends JobTest {

	/** The phone's shared storage is there, as on a phone (Robolectric starts with it removed). */
	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serviceBinds(KeepAliveService.class);
	}

	/** On Android bindService hands over the binder of the started service; Robolectric must be told it. */
	static void serviceBinds(Class<? extends android.app.Service> cls) {
		Intent intent = new Intent(app(), cls);
		android.os.IBinder binder = Robolectric.setupService(cls).onBind(intent);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls), binder);
	}

	/** A file the test made on the device's shared storage (e.g. dir "DCIM/Camera"). */
	static File deviceFile(String dir, String name, byte[] bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Lets the main looper's clock run on (the app's delayed posts: polls, refreshes, retries). */
	static boolean tick(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		return true;
	}

	/** Makes an activity answer the intent, as an installed app would (picker, camera). */
	static void installHandler(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.other";
		info.activityInfo.name = "org.example.other.Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Taps the action-bar option of the screen now shown whose title is the text given. */
	void option(CharSequence title) throws Exception {
		RoboMenu menu = new RoboMenu(current);
		current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		current.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			RoboMenuItem item = (RoboMenuItem) menu.getItem(i);
			titles.add(String.valueOf(item.getTitle()));
			if (title.toString().equals(String.valueOf(item.getTitle()))) {
				item.click();
				idle();
				return;
			}
		}
		throw new AssertionError("no option " + title + " in " + titles);
	}

	/** Taps the entry of the list dialog now shown whose text is given. */
	static void chooseItem(CharSequence text) {
		AlertDialog d = (AlertDialog) dialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (text.toString().equals(String.valueOf(list.getItemAtPosition(i)))) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	/** The upload option → "any file" → the picker returns the files given. */
	void uploadFromDevice(File... files) throws Exception {
		installHandler(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
		option(string(com.torvoza.android.R.id.list_item_action));
		chooseItem(string(com.bezeq.cloud.android.R.string.any_file));
		Intent picker = shadowOf(current).getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		if (files.length == 1)
			result.setData(Uri.fromFile(files[0]));
		else {
			result.setClipData(ClipData.newRawUri("", Uri.fromFile(files[0])));
			for (int i = 1; i < files.length; i++)
				result.getClipData().addItem(new ClipData.Item(Uri.fromFile(files[i])));
		}
		shadowOf(current).receiveResult(picker, Activity.RESULT_OK, result);
		idle();
	}

	/** The active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for none. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Long-presses the rows (multi-select); the actions then offered. */
	static RoboMenu select(AbsListView list, int... positions) throws Exception {
		for (int p : positions)
			list.getOnItemLongClickListener().onItemLongClick(list, null, p, list.getItemIdAtPosition(p));
		idle();
		RoboMenu menu = new RoboMenu(list.getContext());
		((ActionMode.Callback) list.getOnItemLongClickListener()).onPrepareActionMode(actionMode(list), menu);
		return menu;
	}

	static ActionMode actionMode(AbsListView list) throws Exception {
		java.lang.reflect.Field f = ActionModeListAdapter.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(list.getOnItemLongClickListener());
	}

	/** Long-presses the rows and taps the action with that title. */
	static void select(AbsListView list, CharSequence title, int... positions) throws Exception {
		tap(select(list, positions), title);
	}

	static void tap(RoboMenu menu, CharSequence title) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			if (title.toString().equals(titles.get(i))) {
				((RoboMenuItem) menu.getItem(i)).click();
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title + " in " + titles);
	}

	/** The list of the menu's content screen, once it holds that many rows. */
	AbsListView list(int rows) throws Exception {
		com.torvoza.android.base.ui.MenuActivity menu = (com.torvoza.android.base.ui.MenuActivity) current;
		AbsListView[] l = new AbsListView[1];
		waitFor(rows + " rows", () -> (l[0] = find(menu.getFragmentManager().findFragmentByTag(menu.getLastFragTag()).getView())) != null
				&& l[0].getAdapter() != null
				&& l[0].getAdapter().getCount() >= rows);
		return l[0];
	}

	static AbsListView find(android.view.View v) {
		if (v instanceof AbsListView && v.isShown())
			return (AbsListView) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			AbsListView l = find(((android.view.ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	/** The menu's AutoBackup row: its "enable" button opens AutoUploadPage (not yet launched). */
	void tapEnableBackup() {
		android.widget.ListView rows = (android.widget.ListView) view(R.id.list_view);
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) != com.torvoza.android.base.ui.MenuFragment.Item.AutoBackup)
				continue;
			android.view.View b = rows.getAdapter().getView(i, null, rows).findViewById(R.id.data_backup_btn);
			if (b != null && b.getVisibility() == android.view.View.VISIBLE) {
				assertTrue(b.performClick());
				idle();
				return;
			}
		}
		throw new AssertionError("no enable button");
	}

	/** AutoUploadPage: the connection radio (R.id.wifi_only or R.id.wifi_cell), then "select". */
	void setUpAutoUpload(int radio) throws Exception {
		tapEnableBackup();
		follow(com.torvoza.android.login.ui.AutoUploadPage.class);
		((android.widget.RadioButton) view(radio)).setChecked(true);
		click(R.id.select);
	}

	void openSettings() throws Exception {
		clickMenuRow(com.torvoza.android.base.ui.MenuFragment.Item.Settings);
		follow(com.torvoza.android.pref.ui.Preferences.class);
	}

	/** The position of a preference on the settings screen now shown. */
	int pref(String key) {
		ListAdapter a = ((PreferenceActivity) current).getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey()))
				return i;
		throw new AssertionError("no preference " + key);
	}

	/** The row view of a preference (as the list would make it). */
	android.view.View prefRow(String key) {
		PreferenceActivity p = (PreferenceActivity) current;
		return p.getPreferenceScreen().getRootAdapter().getView(pref(key), null, p.getListView());
	}

	void tapPref(String key) {
		int i = pref(key);
		((PreferenceActivity) current).getPreferenceScreen().onItemClick(((PreferenceActivity) current).getListView(), null, i, i);
		idle();
	}

	/** Taps the positive button of the dialog now shown. */
	static void confirm() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The phone reports its battery (sticky ACTION_BATTERY_CHANGED), as it does every few minutes. */
	static void battery(int level, int plugged) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("plugged", plugged));
		idle();
	}

	/** The server's state: holding its lock keeps it from answering. */
	static Object serverLock() throws Exception {
		java.lang.reflect.Field f = server.CloudServer.class.getDeclaredField("store");
		f.setAccessible(true);
		return f.get(null);
	}

	/** The notification now posted with that title, or null. */
	static Notification notification(CharSequence title) {
		android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (title.toString().equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		return null;
	}

	/** The titles of the notifications now posted. */
	static List<String> notifications() {
		android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> titles = new ArrayList<>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		return titles;
	}

	// --- the server's side, through its own calls as the test user ---

	static JsonObject rpc(String method, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/svc/api/json/" + method + "?" + query)
				.openConnection();
		int code = c.getResponseCode();
		try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** A call of the server as the test user on the cloud service: l[0..2] = valtoken, device, service params, l[3] = files URL. */
	private static String[] login() throws Exception {
		String t = "valtoken=" + rpc("LogIn", "UserName=" + enc(EMAIL) + "&UserPassword=" + enc(PASSWORD)).get("valtoken").getAsString();
		String dev = rpc("listDevices", t).getAsJsonArray("devices").get(0).getAsJsonObject().get("deviceid").getAsString();
		String svc = rpc("listServices", t).getAsJsonArray("services").get(0).getAsJsonObject().get("serviceid").getAsString();
		return new String[] { t + "&deviceid=" + dev + "&serviceid=" + svc + "&", "http://127.0.0.1:" + port + "/svc/files/" + t.substring(9) + "/" + dev + "/" + svc + "/" };
	}

	static JsonObject call(String method, String query) throws Exception {
		return rpc(method, login()[0] + query);
	}

	/** The bytes of the test user's cloud file of that name (anywhere in the cloud), or null. */
	static byte[] serverFile(String name) throws Exception {
		String[] l = login();
		for (JsonElement e : rpc("searchFiles", l[0] + "parentid=0").getAsJsonArray("files"))
			if (name.equals(e.getAsJsonObject().get("name").getAsString()))
				try (InputStream in = new URL(l[1] + e.getAsJsonObject().get("fileid").getAsString()).openStream()) {
					return in.readAllBytes();
				}
		return null;
	}

	static void waitForServerFile(String name, byte[] bytes) throws Exception {
		waitFor(name + " on the server", () -> java.util.Arrays.equals(bytes, serverFile(name)));
	}

	/** The files in a cloud folder, by name. */
	static com.google.gson.JsonArray listServer(String folderId) throws Exception {
		return call("listFiles", "parentid=" + folderId + "&sortcrit=" + enc("{\"f\":\"name\",\"dir\":\"asc\"}")).getAsJsonArray("files");
	}

	/** Makes a file (type 0) or folder (type 1) in the cloud root; its id. */
	static String serverCreate(String name, int type) throws Exception {
		return call("createFile", "parentid=0&type=" + type + "&filename=" + enc(name)).getAsJsonObject("file").get("fileid").getAsString();
	}

	/** Puts a file in the cloud root with the server's own calls (createFile, then PUT). */
	static void serverPut(String name, byte[] bytes) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(login()[1] + serverCreate(name, 0)).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(bytes);
		assertTrue(c.getResponseCode() == 200);
	}
}
