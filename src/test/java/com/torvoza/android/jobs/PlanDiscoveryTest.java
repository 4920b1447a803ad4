package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.user.User;
import com.torvoza.android.R;
import com.torvoza.android.pref.ui.Preferences;

import org.junit.Test;

import server.TestAccounts;

/**
 * Plans read at sign-in: a trial that runs another week gives no trial dialog, the upgrade is offered (Settings),
 * and without a business plan a folder offers no collaborators.
 */
public class PlanDiscoveryTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		long end = System.currentTimeMillis() + 7 * 86400000L;
		TestAccounts.setPlan(EMAIL, "POGOPLAN-MCLOUDTRIAL", end);
		new Cloud(EMAIL, PASSWORD).folder("0", "Work");
		signInToMenu();
		waitForRows("root", "Work");
		assertNull("no trial dialog", dialog());
		User user = SessionProvider.getSession().getUser();
		assertEquals(end, user.getCloudTrialPlan().getTermdate());
		assertFalse(user.isPro());
		assertTrue(user.isSprintBillingSupported());
		String actions = actions("Work");
		assertTrue(actions, actions.contains(string(R.string.share_link)));
		assertFalse(actions, actions.contains(string(R.string.add_collaborators)));
		Preferences prefs = openSettings();
		assertNotNull(prefs.findPreference("upgrade"));
	}
}
