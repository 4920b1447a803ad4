package com.torvoza.android.jobs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;

import com.torvoza.android.pref.ui.SmsRestoreActivity;

import org.junit.Test;

public class SM3SmsDeleteTest extends BackupJobs {
	/** SM3: Settings → "restore messages" → select the backup's row → Delete: the file is gone from "/.sms_backup". */
	@Test
	public void job() throws Exception {
		addSms(1, "0501234567", 1000, "hello");
		signInToMenu();
		backUpSms();
		tapPref("restore_sms");
		follow(SmsRestoreActivity.class);
		AbsListView l = list(1);
		assertEquals(1, serverList(serverFile("/.sms_backup")).size());
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		idle();
		// the action mode the long press opened (the app keeps it in its list adapter)
		java.lang.reflect.Field f = l.getOnItemLongClickListener().getClass().getDeclaredField("actionMode");
		f.setAccessible(true);
		Menu menu = ((ActionMode) f.get(l.getOnItemLongClickListener())).getMenu();
		assertEquals(string(com.bezeq.cloud.android.R.string.delete), menu.getItem(menu.size() - 1).getTitle().toString());
		menu.performIdentifierAction(menu.getItem(menu.size() - 1).getItemId(), 0);
		idle();
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the backup removed", () -> serverList(serverFile("/.sms_backup")).isEmpty() && l.getAdapter().getCount() == 0);
	}
}
