package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

/** Settings → "back up messages now": the messages go to "/.sms_backup" as JSON; a notification tells it is done. */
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
	}
}
