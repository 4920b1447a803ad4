package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.pref.ui.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Jobs 12–15: contacts, SMS and snapshot backup and restore, and phone-to-phone migration.
 * Robolectric has no contacts or SMS provider, so the device's are played by the small providers
 * below (test only); camera media go into Robolectric's MediaStore.
 */
public abstract class BackupJobs extends JobTest {

	/** The address book: lookup key → vCard, in the columns and URIs the app reads. */
	public static class ContactsProvider extends ContentProvider {
		final Map<String, String> cards = new LinkedHashMap<>();
		volatile int queries;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			queries++;
			MatrixCursor c = new MatrixCursor(new String[] { "_id", ContactsContract.Contacts.LOOKUP_KEY });
			int id = 0;
			for (String key : cards.keySet())
				c.addRow(new Object[] { ++id, key });
			return c;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				File f = File.createTempFile("vcard", ".vcf");
				Files.writeString(f.toPath(), cards.get(uri.getLastPathSegment()));
				// Closing goes around Robolectric's close, which on JDK 17 needs java.io opened to it
				// (the stream still closes the file).
				return new AssetFileDescriptor(new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
					@Override
					public void close() {
					}
				}, 0, -1);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return cards.remove(uri.getLastPathSegment()) == null ? 0 : 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The messages: content://sms rows, with the mms-sms conversation and thread views over them. */
	public static class SmsProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, type INTEGER, date INTEGER, body TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> seg = uri.getPathSegments();
			if (!uri.getAuthority().equals("mms-sms"))
				return db.query("sms", projection, selection, args, null, null, order);
			if (seg.get(0).equals("threadID")) {
				Cursor c = db.rawQuery("SELECT thread_id AS _id FROM sms WHERE address=?", new String[] { uri.getQueryParameter("recipient") });
				return c.getCount() > 0 ? c : db.rawQuery("SELECT IFNULL(MAX(thread_id),0)+1 AS _id FROM sms", null);
			}
			if (seg.size() == 1)
				return db.rawQuery("SELECT thread_id, MAX(date) AS normalized_date FROM sms GROUP BY thread_id ORDER BY normalized_date", null);
			return db.rawQuery("SELECT _id, NULL AS ct_t, date FROM sms WHERE thread_id=? ORDER BY date DESC", new String[] { seg.get(1) });
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "" + db.insertOrThrow("sms", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return uri.getPath().equals("/conversations/-1") ? db.delete("sms", "thread_id=-1", null) : db.delete("sms", selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The MediaStore's images and videos. Robolectric's own MediaStore answers every file to both
	 * the images and the videos URI, so the camera's media are kept here (path, date added, kind).
	 */
	public static class MediaProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, kind TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("files", projection, "kind=?", new String[] { uri.getPathSegments().get(1) }, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			values.put("kind", uri.getPathSegments().get(1));
			Uri row = Uri.withAppendedPath(uri, "" + db.insertOrThrow("files", null, values));
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	ContactsProvider contacts;
	SmsProvider sms;

	@Before
	public void device() throws Exception {
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("mms-sms", sms);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		setIp("127.0.0.1");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		UploadJob.serviceBinds(com.torvoza.android.util.KeepAliveService.class);
	}

	/** The device's Wi-Fi address (the app hashes it into the phone-to-phone token). */
	static void setIp(String ip) throws Exception {
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	void addContact(String name) {
		contacts.cards.put("key" + name, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n");
	}

	void addSms(int thread, String address, long date, String body) {
		ContentValues v = new ContentValues();
		v.put("thread_id", thread);
		v.put("address", address);
		v.put("type", 1);
		v.put("date", date);
		v.put("body", body);
		sms.db.insert("sms", null, v);
	}

	/** A shot or clip as the camera app leaves it: the bytes in DCIM/folder, the row in the MediaStore. */
	static File addMedia(String folder, String name, byte[] bytes) throws IOException {
		File f = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), folder + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		app().getContentResolver().insert(name.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	/** The titles of the notifications shown. */
	static List<String> notifications() {
		List<String> titles = new ArrayList<>();
		for (android.app.Notification n : shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			titles.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
		return titles;
	}

	/** A small JPEG photo. */
	static byte[] jpeg(int rgb) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, rgb + x * y);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The server's state: while a test holds it, the server answers nothing (a slow network), so a
	 * screen can show work in progress.
	 */
	static Object serverState() throws Exception {
		java.lang.reflect.Field f = server.CloudServer.class.getDeclaredField("store");
		f.setAccessible(true);
		return f.get(null);
	}

	// ---- the app's screens

	/** Signs in as signInToMenu does, but turns backup on at the first-run prompt. */
	void signInWithBackup() throws Exception {
		signIn();
		if (current instanceof com.torvoza.android.login.ui.Tour)
			finishTour();
		if (current instanceof com.torvoza.android.base.ui.MenuActivity && current.isFinishing())
			follow(com.torvoza.android.login.ui.BackupEnableMessageActivity.class);
		click(com.bezeq.cloud.android.R.id.finish_tour_btn);
		follow(com.torvoza.android.base.ui.MenuActivity.class);
	}

	/** Settings → "create snapshot", to its success dialog (dismissed); back on the settings. */
	void snapshotNow() throws Exception {
		android.app.Activity settings = current;
		tapPref("snapshot_create");
		follow(com.torvoza.android.upload.functionality.SnapshotBackupActivity.class);
		waitFor("the snapshot", () -> dialog() != null && dialog().isShowing()
				&& string(com.bezeq.cloud.android.R.string.snapshot_backup_successful).equals(title(dialog())));
		((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		current = settings;
	}

	/** The vCard the app handed to the contacts app (ACTION_VIEW text/x-vcard), or null. */
	static String vcardHandedOver() throws IOException {
		for (Intent i; (i = nextStarted()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction()) && "text/x-vcard".equals(i.getType()))
				return Files.readString(new File(i.getData().getPath()).toPath());
		return null;
	}

	void openSettings() throws Exception {
		clickMenuRow(MenuFragment.Item.Settings);
		follow(Preferences.class);
	}

	/** The list the screen shows, once it holds that many rows. */
	AbsListView list(int rows) throws Exception {
		AbsListView[] l = new AbsListView[1];
		waitFor(rows + " rows", () -> (l[0] = find(current.getWindow().getDecorView())) != null && l[0].getAdapter() != null
				&& l[0].getAdapter().getCount() >= rows);
		return l[0];
	}

	static AbsListView find(View v) {
		if (v instanceof AbsListView && v.isShown())
			return (AbsListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AbsListView l = find(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	static String title(android.app.Dialog d) {
		return String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle());
	}

	/** An app that views this type is installed. */
	static void installViewer(String type) throws Exception {
		ComponentName cn = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType(type);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/** Settings → "back up messages now", until the notification says it is done. */
	void backUpSms() throws Exception {
		openSettings();
		tapPref("backup_sms_now");
		assertEquals(string(com.bezeq.cloud.android.R.string.backup_in_progress), toast());
		waitFor("the backup notification", () -> !notifications().isEmpty());
		assertEquals(List.of(app().getString(com.bezeq.cloud.android.R.string.backup_success, "")), notifications());
	}

	/** The messages on the device: address, body (oldest first). */
	List<String> messages() {
		List<String> l = new ArrayList<>();
		try (Cursor c = sms.db.rawQuery("SELECT address, body FROM sms ORDER BY date", null)) {
			while (c.moveToNext())
				l.add(c.getString(0) + ": " + c.getString(1));
		}
		return l;
	}

	void tapPref(String key) {
		PreferenceScreen screen = ((android.preference.PreferenceActivity) current).getPreferenceScreen();
		ListAdapter a = screen.getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				screen.onItemClick(((android.preference.PreferenceActivity) current).getListView(), null, i, i);
				idle();
				return;
			}
		fail("no preference " + key);
	}

	// ---- the server's side, read through its own calls

	String token, dev, svc;

	JsonObject rpc(String method, String query) throws Exception {
		if (token == null && !method.equals("LogIn")) {
			token = rpc("LogIn", "UserName=" + enc(EMAIL) + "&UserPassword=" + enc(PASSWORD)).get("valtoken").getAsString();
			JsonObject d = rpc("listDevices", "").getAsJsonArray("devices").get(0).getAsJsonObject();
			dev = d.get("deviceid").getAsString();
			svc = d.getAsJsonArray("services").get(0).getAsJsonObject().get("serviceid").getAsString();
		}
		String ids = dev == null ? "" : "deviceid=" + dev + "&serviceid=" + svc + "&";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/svc/" + (method.equals("LogIn") ? "auth" : "api")
				+ "/json/" + method + "?" + ids + query).openConnection();
		if (token != null)
			c.setRequestProperty("Cookie", "valtoken=" + token);
		int code = c.getResponseCode();
		try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
			JsonObject r = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			return code == 200 ? r : null;
		}
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** The file at this cloud path, or null. */
	JsonObject serverFile(String path) throws Exception {
		JsonObject r = rpc("getFile", "filename=" + enc(path));
		return r == null ? null : r.getAsJsonObject("file");
	}

	List<JsonObject> serverList(JsonObject folder) throws Exception {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : rpc("listFiles", "parentid=" + folder.get("fileid").getAsString()).getAsJsonArray("files"))
			l.add(e.getAsJsonObject());
		return l;
	}

	JsonObject fileById(String id) throws Exception {
		return rpc("getFile", "fileid=" + id).getAsJsonObject("file");
	}

	byte[] serverBytes(JsonObject file) throws Exception {
		URL u = new URL("http://127.0.0.1:" + port + "/svc/files/" + token + "/" + dev + "/" + svc + "/" + file.get("fileid").getAsString());
		try (InputStream in = u.openStream()) {
			return in.readAllBytes();
		}
	}
}
