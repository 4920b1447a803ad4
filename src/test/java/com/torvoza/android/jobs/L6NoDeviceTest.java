package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.Splash;
import com.torvoza.android.login.ui.DownloadSoftwareActivity;

import org.junit.Test;

/**
 * L6: the no-device screen mails the download link, opens it, and Back signs out. (The server
 * gives every account a device, so the screen is opened here the way Splash2 opens it.)
 */
public class L6NoDeviceTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		launch(DownloadSoftwareActivity.class);
		while (nextStarted() != null) {
		}
		click(R.id.email_link_btn);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(string(R.string.send_url_email_body), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		click(R.id.download_url);
		assertEquals(string(R.string.software_download_url), nextStarted().getDataString());
		back();
		follow(Splash.class);
		assertNull(DbHelper.loadSession());
	}
}
