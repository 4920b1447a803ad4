package com.torvoza.android.login.ui;

import android.content.Context;

import com.torvoza.android.base.ui.WebPageActivity;

/**
 * The carrier's account web pages: creating an account, and (through ResetPassword) restoring a
 * password. The page comes from the "url" extra that the caller puts on the intent.
 */
public class BezeqWebPageActivity extends WebPageActivity {

	public static class Intent extends WebPageActivity.Intent {
		public Intent(Context packageContext) {
			this(packageContext, BezeqWebPageActivity.class);
		}

		public Intent(Context packageContext, Class<? extends BezeqWebPageActivity> cls) {
			super(packageContext, cls);
		}
	}
}
