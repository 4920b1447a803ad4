package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.base.ui.MenuFragment;
import com.torvoza.android.pref.ui.Preferences;
import com.torvoza.android.upload.functionality.SnapshotBackupActivity;
import com.torvoza.android.util.KeepAliveService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Jobs 12–15: contacts, SMS and snapshot backup and restore, phone-to-phone migration. Robolectric
 * has no contacts or SMS provider, and its MediaStore answers every file to both the images and the
 * videos URI, so the device's are played by the small providers below (test only).
 */
abstract class BackupJobs extends JobTest {

	/** What a provider the app does not call answers. */
	public abstract static class Provider extends ContentProvider {
		/**
		 * Used by the SMS and media providers for their in-memory SQLite tables; the contacts
		 * provider leaves it null.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		/**
		 * These defaults answer nothing: insert gives no row, delete and update touch zero rows,
		 * and the type is unknown. Subclasses override the calls they need.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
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

		/** A part's or a card's bytes, as the provider hands them out. */
		static AssetFileDescriptor file(byte[] bytes) throws FileNotFoundException {
			try {
				// AssetFileDescriptor needs a real file descriptor, so the bytes go to a temp file
				// opened read-only. A length of -1 means the whole file.
				File f = File.createTempFile("part", ".bin");
				Files.write(f.toPath(), bytes);
				// Closing skips Robolectric's close, which JDK 17 refuses without java.io opened to it
				// (the stream closes the file).
				return new AssetFileDescriptor(new ParcelFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) {
					@Override
					public void close() {
					}
				}, 0, -1);
			} catch (IOException e) {
				// openAssetFile may only throw FileNotFoundException, so a write failure is
				// rethrown as one.
				throw new FileNotFoundException(e.toString());
			}
		}
	}

	/** The address book: lookup key → vCard. */
	public static class ContactsProvider extends Provider {
		/**
		 * A LinkedHashMap keeps insertion order, so cursor rows come back in the order contacts
		 * were added.
		 */
		final Map<String, String> cards = new LinkedHashMap<>();
		/**
		 * Counts query calls. It is volatile so a value written on another thread is visible to
		 * the reader.
		 */
		volatile int queries;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			queries++;
			// Each _id is taken before its row is added, so ids run 1, 2, 3 in map order.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", ContactsContract.Contacts.LOOKUP_KEY });
			for (String key : cards.keySet())
				c.addRow(new Object[] { c.getCount() + 1, key });
			return c;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			return file(cards.get(uri.getLastPathSegment()).getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Returns 1 when the lookup key in the last path segment was present and removed, and
			// 0 otherwise.
			return cards.remove(uri.getLastPathSegment()) == null ? 0 : 1;
		}
	}

	/** content://sms rows (a picture message's row has its ct_t), with the mms-sms conversation and thread views over them. */
	public static class SmsProvider extends Provider {
		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, new for each provider instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms(_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, type INTEGER, date INTEGER, body TEXT, ct_t TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> seg = uri.getPathSegments();
			// Only the mms-sms authority gets special views; a plain sms URI queries the table
			// with the caller's own projection, selection and order.
			if (!uri.getAuthority().equals("mms-sms"))
				return db.query("sms", projection, selection, args, null, null, order);
			if (seg.get(0).equals("threadID")) {
				Cursor c = db.rawQuery("SELECT thread_id AS _id FROM sms WHERE address=?", new String[] { uri.getQueryParameter("recipient") });
				// Returns the recipient's existing thread. Otherwise it returns the next id after
				// the highest: with threads 1 and 3 stored, a new address gets 4, and an empty
				// table gives 1.
				return c.getCount() > 0 ? c : db.rawQuery("SELECT IFNULL(MAX(thread_id),0)+1 AS _id FROM sms", null);
			}
			// A one-segment path is the conversation list: one row per thread with its latest
			// date, oldest thread first.
			if (seg.size() == 1)
				return db.rawQuery("SELECT thread_id, MAX(date) AS normalized_date FROM sms GROUP BY thread_id ORDER BY normalized_date", null);
			// A longer path names the thread in its second segment, and that thread's messages
			// come back newest first.
			return db.rawQuery("SELECT _id, ct_t, date FROM sms WHERE thread_id=? ORDER BY date DESC", new String[] { seg.get(1) });
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insertOrThrow raises SQLException on failure instead of returning -1, so the
			// returned URI always ends in a real row id.
			return Uri.withAppendedPath(uri, "" + db.insertOrThrow("sms", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The /conversations/-1 path deletes rows with thread_id -1 and ignores the caller's
			// selection. Other paths delete by the caller's selection.
			return db.delete("sms", uri.getPath().equals("/conversations/-1") ? "thread_id=-1" : selection, args);
		}
	}

	/** The MediaStore's images and videos (path, date added, kind). */
	public static class MediaProvider extends Provider {
		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, kind TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the caller's selection and args and filters only by kind. Images and videos
			// therefore come back separately, not as the same files for both URIs.
			return db.query("files", projection, "kind=?", new String[] { uri.getPathSegments().get(1) }, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The kind is the URI's second path segment: "images" for the images URI and "video"
			// for the videos URI.
			values.put("kind", uri.getPathSegments().get(1));
			Uri row = Uri.withAppendedPath(uri, "" + db.insertOrThrow("files", null, values));
			// Observers of the media URIs are told about the new row.
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}
	}

	ContactsProvider contacts;
	SmsProvider sms;

	/** The phone: its providers, Wi-Fi at 127.0.0.1, a SIM, shared storage mounted. */
	@Before
	public void device() throws Exception {
		// Each setup creates a provider, registers it under the authority, and hands back the
		// instance so the test can seed it directly.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		// The same instance also answers mms-sms, so thread views and message rows share one
		// table.
		ShadowContentResolver.registerProviderInternal("mms-sms", sms);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		UploadJob.network(ConnectivityManager.TYPE_WIFI);
		setIp("127.0.0.1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UploadJob.serviceBinds(KeepAliveService.class);
	}

	/** The phone's Wi-Fi address (the phone-to-phone token is made from it). */
	static void setIp(String ip) throws Exception {
		// Builds a WifiInfo with the given address and installs it as the WifiManager's current
		// connection.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	void addContact(String name) {
		// The lookup key is "key" plus the name, so Alice's vCard is stored under "keyAlice";
		// vCard lines end in CRLF.
		contacts.cards.put("key" + name, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n");
	}

	void addSms(int thread, String address, long date, String body) {
		ContentValues v = new ContentValues();
		v.put("thread_id", thread);
		v.put("address", address);
		// Type 1 is an inbox message. ct_t is left null, so the row is a plain text message.
		v.put("type", 1);
		v.put("date", date);
		v.put("body", body);
		// Writes straight into the table rather than through the provider.
		sms.db.insert("sms", null, v);
	}

	/** The messages on the device, "address: body", oldest first. */
	List<String> messages() {
		List<String> l = new ArrayList<>();
		// The cursor is closed by try-with-resources even if reading fails.
		try (Cursor c = sms.db.rawQuery("SELECT address, body FROM sms ORDER BY date", null)) {
			while (c.moveToNext())
				l.add(c.getString(0) + ": " + c.getString(1));
		}
		return l;
	}

	/** A shot or clip (".mp4") as the camera leaves it: bytes in DCIM/folder, a MediaStore row. */
	static File addMedia(String folder, String name, byte[] bytes) throws IOException {
		// The file goes to DCIM/folder/name, and mkdirs creates the folder if needed.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder + "/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		// DATE_ADDED is stored in seconds, so milliseconds are divided by 1000.
		v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		// A name ending in ".mp4" goes to the videos URI; any other name goes to the images URI.
		// MediaProvider records the kind from that URI.
		app().getContentResolver().insert(name.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	static byte[] jpeg(int rgb) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Each pixel is rgb plus x*y, so colours vary across the 16x16 image. For 0x336699, pixel
		// (15,15) is 0x336699 + 225 = 0x33677A.
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				img.setRGB(x, y, rgb + x * y);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** An app that views this type is installed. */
	static void installViewer(String type) throws Exception {
		ComponentName cn = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		// Implicit view intents carry CATEGORY_DEFAULT, so the filter needs it to match them.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType(type);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/** Waits for the app to hand a vCard to the contacts app (ACTION_VIEW text/x-vcard); its text. */
	static String vcardHandedOver() throws Exception {
		String[] card = new String[1];
		waitFor("a vCard handed over", () -> {
			// Drains the started intents, dropping any that are not a vCard view, and stops at the
			// first vCard found. The card's text is read from the file path in its data URI.
			for (Intent i; card[0] == null && (i = nextStarted()) != null;)
				if (Intent.ACTION_VIEW.equals(i.getAction()) && "text/x-vcard".equals(i.getType()))
					card[0] = Files.readString(new File(i.getData().getPath()).toPath());
			return card[0] != null;
		});
		return card[0];
	}

	// ---- the app's screens

	/** Signs in as signInToMenu does, but turns backup on at the first-run prompt. */
	void signInWithBackup() throws Exception {
		// Same path as signInToMenu up to the backup prompt, but it taps the enable button instead
		// of cancel.
		signIn();
		if (current instanceof com.torvoza.android.login.ui.Tour)
			finishTour();
		if (current instanceof MenuActivity && current.isFinishing())
			follow(com.torvoza.android.login.ui.BackupEnableMessageActivity.class);
		click(R.id.finish_tour_btn);
		follow(MenuActivity.class);
	}

	void openSettings() throws Exception {
		clickMenuRow(MenuFragment.Item.Settings);
		follow(Preferences.class);
	}

	void tapPref(String key) {
		PreferenceScreen screen = ((PreferenceActivity) current).getPreferenceScreen();
		ListAdapter a = screen.getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
				screen.onItemClick(((PreferenceActivity) current).getListView(), null, i, i);
				idle();
				return;
			}
		fail("no preference " + key);
	}

	/** Settings → "back up messages now", until the notification says it is done. */
	void backUpSms() throws Exception {
		openSettings();
		tapPref("backup_sms_now");
		// The toast is checked right after the tap, before any waiting.
		assertEquals(string(R.string.backup_in_progress), toast());
		waitFor("the backup notification", () -> !UploadJob.notifications().isEmpty());
		// Exactly one notification must show, with the success string formatted with an empty
		// argument.
		assertEquals(List.of(app().getString(R.string.backup_success, "")), UploadJob.notifications());
	}

	/** Settings → "create snapshot", to its success dialog (dismissed); back on the settings. */
	void snapshotNow() throws Exception {
		// follow makes the snapshot screen current. The settings screen is saved here and restored
		// after the dialog, so later taps act on it again.
		Activity settings = current;
		tapPref("snapshot_create");
		follow(SnapshotBackupActivity.class);
		// Waits until the latest dialog is showing and its title is the success string.
		waitFor("the snapshot", () -> dialog() != null && dialog().isShowing() && string(R.string.snapshot_backup_successful).equals(title(dialog())));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		current = settings;
	}

	/** The list the screen shows, once it holds that many rows. */
	AbsListView list(int rows) throws Exception {
		AbsListView[] l = new AbsListView[1];
		// Searches the current window's views again on each poll. It returns once the adapter
		// holds at least the given count, so it may hold more.
		waitFor(rows + " rows", () -> (l[0] = UploadJob.find(current.getWindow().getDecorView())) != null && l[0].getAdapter() != null
				&& l[0].getAdapter().getCount() >= rows);
		return l[0];
	}

	static String title(android.app.Dialog d) {
		// String.valueOf turns a null title into the text "null", so comparisons with equals still
		// work.
		return String.valueOf(shadowOf((AlertDialog) d).getTitle());
	}

	// ---- the server's side, through its own calls as the test user

	String token, dev, svc;

	/**
	 * The first call logs in and fetches the device list. The token is set before the nested
	 * listDevices call, so that call does not log in again; dev is still null then, so it is sent
	 * without ids. Every later call sends deviceid and serviceid from the first device's first
	 * service. Any answer other than 200 gives null.
	 */
	JsonObject rpc(String method, String query) throws Exception {
		if (token == null) {
			token = UploadJob.rpc("LogIn", "UserName=" + enc(EMAIL) + "&UserPassword=" + enc(PASSWORD)).get("valtoken").getAsString();
			JsonObject d = rpc("listDevices", "").getAsJsonArray("devices").get(0).getAsJsonObject();
			dev = d.get("deviceid").getAsString();
			svc = d.getAsJsonArray("services").get(0).getAsJsonObject().get("serviceid").getAsString();
		}
		String ids = dev == null ? "" : "deviceid=" + dev + "&serviceid=" + svc + "&";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/svc/api/json/" + method + "?" + ids + query).openConnection();
		c.setRequestProperty("Cookie", "valtoken=" + token);
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : null) {
			return in == null ? null : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	static String enc(String s) throws Exception {
		// Spaces become %20 rather than "+": "pass word 1" is sent as "pass%20word%201".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/** The file at this cloud path, or null. */
	JsonObject serverFile(String path) throws Exception {
		// Returns null when getFile does not answer 200. The snapshot test polls on that until the
		// folder exists.
		JsonObject r = rpc("getFile", "filename=" + enc(path));
		return r == null ? null : r.getAsJsonObject("file");
	}

	JsonObject fileById(String id) throws Exception {
		return rpc("getFile", "fileid=" + id).getAsJsonObject("file");
	}

	List<JsonObject> serverList(JsonObject folder) throws Exception {
		List<JsonObject> l = new ArrayList<>();
		// Lists the folder's children by the parent's fileid.
		for (JsonElement e : rpc("listFiles", "parentid=" + folder.get("fileid").getAsString()).getAsJsonArray("files"))
			l.add(e.getAsJsonObject());
		return l;
	}

	String serverText(JsonObject file) throws Exception {
		return new String(serverBytes(file), StandardCharsets.UTF_8);
	}

	byte[] serverBytes(JsonObject file) throws Exception {
		// The download path is built from the token and ids that rpc stores, so an rpc call must
		// have run first in the same test.
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/svc/files/" + token + "/" + dev + "/" + svc + "/" + file.get("fileid").getAsString()).openStream()) {
			return in.readAllBytes();
		}
	}
}
