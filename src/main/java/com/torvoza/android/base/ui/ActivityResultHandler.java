package com.torvoza.android.base.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts createIntent() for a result through the activity and turns an OK result into
 * onResult(convert(data)).
 */
public abstract class ActivityResultHandler<T> implements Runnable {

	private final ActivityBase0 activity;

	public ActivityResultHandler(ActivityBase0 activity) {
		this.activity = activity;
	}

	protected abstract Intent createIntent();

	/**
	 * Returns null by default, for handlers that need nothing from the returned data.
	 */
	protected T convert(Intent data) {
		return null;
	}

	protected abstract void onResult(T result);

	/**
	 * Any result other than RESULT_OK (a cancel, for one) is dropped.
	 */
	protected void onActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			onResult(convert(data));
		}
	}

	@Override
	public void run() {
		activity.startActivityForResult(createIntent(), this);
	}
}
