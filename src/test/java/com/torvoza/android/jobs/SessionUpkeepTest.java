package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuFragment.Item;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.ui.LoginPage;

import java.nio.file.Files;

import org.junit.Test;

import server.CloudServer;

/** When the server no longer accepts the token, the session is dropped and the next start asks to sign in. */
public class SessionUpkeepTest extends JobTest {
	@Test
	public void job() throws Exception {
		signInToMenu();
		// The service forgets every session (a fresh server on the same port); the account is made again.
		CloudServer.stop();
		CloudServer.start(port, Files.createTempDirectory("cloud").toFile());
		signUp(EMAIL, PASSWORD);
		clickMenuRow(Item.Music);
		waitFor("session dropped", () -> SessionProvider.getSession() == null);
		assertNull(DbHelper.loadSession());
		assertEquals(LoginPage.class, startApp().getClass());
		assertEquals(string(R.id.progress_bar), toast());
		signInToMenu();
		assertEquals(EMAIL, DbHelper.loadSession().getUser().getEmail());
	}
}
