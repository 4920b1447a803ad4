package com.torvoza.android.base.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Target of notifications that open nothing: it finishes at once, so a tap only dismisses the
 * notification.
 */
public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	public static class Intent extends android.content.Intent {
		public Intent(Context packageContext) {
			super(packageContext, EmptyActivity.class);
		}
	}
}
