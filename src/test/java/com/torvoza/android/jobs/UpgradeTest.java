/*
 * Signs in to the tour, jumps to its last page and taps its upgrade button. That button starts
 * both the menu and the upgrade screen, and skipping the upgrade screen finishes it. The menu is
 * then launched, passes the backup message, and opens Settings. There "upgrade" reopens the
 * upgrade screen, whose "Go unlimited" button finishes it and opens the billing page at the 4.99
 * rate.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.login.ui.BackupEnableMessageActivity;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.upgrade.SprintUpgradePage;

import org.junit.Test;

/**
 * With the free plan the upgrade screen opens from the tour's offer (skip closes it) and from Settings; "Go
 * unlimited" there goes on to the carrier billing page the server offers.
 */
public class UpgradeTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		signIn();
		ViewPager pager = (ViewPager) view(R.id.content_frame);
		// The index of the last tour page, count minus one; the upgrade button is looked up on
		// that page's fragment.
		int last = pager.getAdapter().getCount() - 1;
		// false sets the page at once, without a scroll animation.
		pager.setCurrentItem(last, false);
		idle();
		assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(last).getView().findViewById(R.id.tour_upgrade_now_btn).performClick());
		idle();
		// The two started intents can come in either order; the one naming MenuActivity is kept,
		// and the other one is launched.
		Intent first = waitForStarted(), second = waitForStarted();
		Intent menu = first.getComponent().getClassName().equals(MenuActivity.class.getName()) ? first : second;
		launch(menu == first ? second : first);
		assertEquals(UpgradeActivity.class, current.getClass());
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		click(R.id.tour_skip_upgrade_btn);
		assertTrue(current.isFinishing());

		launch(menu);
		// The first launch of the menu goes through the backup message screen; cancel leads on to
		// the menu.
		follow(BackupEnableMessageActivity.class);
		click(R.id.finish_tour_btn_cancel);
		follow(MenuActivity.class);
		openSettings();
		clickPreference("upgrade");
		follow(UpgradeActivity.class);
		assertEquals(string(R.string.go_unlimited), ((TextView) view(R.id.tour_upgrade_now_btn)).getText().toString());
		click(R.id.tour_upgrade_now_btn);
		// The upgrade screen finishes itself as it opens the billing page.
		assertTrue(current.isFinishing());
		follow(SprintUpgradePage.class);
		assertEquals(current.getString(R.string.upgrade_rate, 4.99f), ((TextView) view(R.id.rate)).getText().toString());
	}
}
