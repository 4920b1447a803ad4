/*
 * Web page screen opened on the account-restore page; back simply finishes it, returning to the
 * screen that started it.
 */
package com.torvoza.android.login.ui;

import android.content.Context;

public class ResetPassword extends BezeqWebPageActivity {

	@Override
	public void onBackPressed() {
		finish();
	}

	public static class Intent extends BezeqWebPageActivity.Intent {
		public Intent(Context packageContext) {
			super(packageContext, ResetPassword.class);
			// The address is put under the "url" extra inside the constructor, so an intent built
			// this way carries it.
			putExtra("url", "https://m.telecom.example/account_restore");
		}
	}

}
