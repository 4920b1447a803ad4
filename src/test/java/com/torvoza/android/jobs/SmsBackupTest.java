package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/** Settings → "back up messages now": the messages go to "/.sms_backup" as JSON; a notification tells it is done, or that it failed. */
public class SmsBackupTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addSms(1, "0501234567", 1000, "hello");
		addSms(1, "0501234567", 2000, "see you");
		addSms(2, "0507654321", 3000, "call me");
		signInToMenu();
		backUpSms();
		List<JsonObject> files = serverList(serverFile("/.sms_backup"));
		assertEquals(1, files.size());
		assertTrue(files.get(0).get("name").getAsString().matches("smsBackup\\d+_3\\.txt"));
		String json = serverText(files.get(0));
		for (String body : new String[] { "hello", "see you", "call me" })
			assertTrue(json, json.contains("\"msg\":\"" + body + "\""));

		// A picture message whose picture can't be uploaded (its cloud copy is removed meanwhile):
		// the backup says it failed.
		sms.db.execSQL("INSERT INTO sms(_id, thread_id, address, date, ct_t) VALUES(9, 1, '0501234567', 2500, 'application/vnd.wap.multipart.related')");
		Robolectric.setupContentProvider(MmsProvider.class, "mms");
		// Each SMS is read after the picture message: its picture's cloud copy is removed from another device.
		ShadowContentResolver.registerProviderInternal("sms", new SmsProvider() {
			{
				db = sms.db;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				try {
					for (JsonObject f : serverList(serverFile("/.mmsData_backup")))
						rpc("removeFile", "fileid=" + f.get("fileid").getAsString());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return super.query(uri, projection, selection, args, order);
			}
		});
		tapPref("backup_sms_now");
		waitFor("the second notification", () -> UploadJob.notifications().size() == 2);
		assertTrue(UploadJob.notifications().contains(app().getString(R.string.backup_error, "")));
		JsonObject second = serverList(serverFile("/.sms_backup")).stream().filter(f -> f.get("name").getAsString().endsWith("_4.txt")).findFirst().get();
		assertTrue(serverText(second).contains("\"msg\":\"look\\n\\nhttp"));
	}

	/** content://mms: one picture message, _id 9, with a text part and a JPEG part. */
	public static class MmsProvider extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c;
			if (uri.getPathSegments().isEmpty()) {
				c = new MatrixCursor(new String[] { "_id", "date" });
				c.addRow(new Object[] { 9, 2 });
			} else if (uri.getLastPathSegment().equals("addr")) {
				c = new MatrixCursor(new String[] { "address" });
				c.addRow(new Object[] { "0501234567" });
			} else {
				c = new MatrixCursor(new String[] { "_id", "ct", "_data", "text" });
				c.addRow(new Object[] { 10, "text/plain", null, "look" });
				c.addRow(new Object[] { 11, "image/jpeg", "part11", null });
			}
			return c;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				return file(jpeg(0x3366cc));
			} catch (java.io.IOException e) {
				throw new FileNotFoundException(e.toString());
			}
		}
	}
}
