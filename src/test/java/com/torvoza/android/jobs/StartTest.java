package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvoza.android.JobTest;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.login.ui.IntroPage;

import org.junit.Test;

/** With no session the start shows IntroPage; once a session is stored it routes to the menu. */
public class StartTest extends JobTest {
	@Test
	public void job() throws Exception {
		assertEquals(IntroPage.class, startApp().getClass());
		signInToMenu();
		assertNotNull(DbHelper.loadSession());
		assertEquals(MenuActivity.class, startApp().getClass());
	}
}
