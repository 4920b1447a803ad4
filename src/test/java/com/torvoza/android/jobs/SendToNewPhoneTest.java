package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.pref.ui.Preferences;
import com.torvoza.android.upload.functionality.Peer2PeerBackupActivity;
import com.torvoza.android.upload.functionality.PeerToPeerMigrate;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

/**
 * Settings → "send to a new phone" shows a 4-digit code and offers this phone's media and
 * contacts under an mDNS type made from it (here on loopback). The new phone's calls, made here
 * by the test: /getFiles lists them and the screen says it is sending; /done ends the screen,
 * and once it is gone the new phone no longer finds it.
 */
public class SendToNewPhoneTest extends BackupJobs {
	@Test
	public void job() throws Exception {
		addContact("Alice");
		File photo = addMedia("Camera", "IMG_1.jpg", jpeg(0x336699));
		signInToMenu();
		openSettings();
		tapPref("transfer_from_here");
		follow(Peer2PeerBackupActivity.class);
		Matcher code = Pattern.compile("\\d{4}").matcher(((TextView) view(R.id.backup_p2p_code_instructions)).getText());
		assertTrue(code.find());

		ServiceInfo[] found = find(code.group(), 10000);
		assertEquals(1, found.length);
		String oldPhone = "http://127.0.0.1:" + found[0].getPort() + "/";
		JsonObject files = JsonParser.parseString(get(oldPhone + "getFiles")).getAsJsonObject();
		assertEquals("[\"" + photo.getPath() + "\"]", files.get("photos").toString());
		assertEquals("{\"count\":1,\"fileid\":\"TorvozaContacts\"}", files.get("contacts").toString());
		waitFor("the sending status", () -> string(R.string.sending_to_new_phone).equals(((TextView) view(R.id.status)).getText().toString()));
		get(oldPhone + "done");
		waitFor("the end", () -> current.isFinishing());
		assertEquals(string(R.string.backup_finished_successfuly), toast());

		launch(Preferences.class); // back on Settings: the ended screen is destroyed and no longer offers this phone
		for (int i = 0; i < 20 && found.length > 0; i++)
			found = find(code.group(), 500);
		assertEquals(0, found.length);
	}

	/** What a new phone that was given the code finds by mDNS within the time. */
	static ServiceInfo[] find(String code, long millis) throws Exception {
		JmDNS newPhone = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		try {
			return newPhone.list("_Torvoza" + code + "._tcp.local.", millis);
		} finally {
			newPhone.close();
		}
	}

	/** A call of the new phone, with the token of this account and address. */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty(PeerToPeerMigrate.AUTH_TOKEN, PeerToPeerMigrate.getIpHashed("127.0.0.1"));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
