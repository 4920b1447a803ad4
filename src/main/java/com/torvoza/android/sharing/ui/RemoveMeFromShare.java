/*
 * Removes the current user from a shared album in the background. A progress dialog shows while
 * album.removeMe runs, and a toast reports the outcome.
 */
package com.torvoza.android.sharing.ui;

import android.content.Context;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.sharing.Album;
import com.torvoza.android.R;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.util.AsyncTaskAction;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class RemoveMeFromShare extends AsyncTaskAction<Boolean> {



	protected Context context;
	protected Album album;

	public RemoveMeFromShare(Album album, Context context) {
		this.album = album;
		this.context = context;
	}

	@Override
	public void run() {

		// Shown before super.run starts the task and dismissed in onResult.
		DialogUtils.showProgressDialog(context, R.id.play);
		super.run();
	}



	@Override
	protected Boolean doInBackground() {
		try {
			album.removeMe();
		} catch (Exception e) {
			// Any failure is logged and becomes false.
			Log.e("", e);
			return false;
		}
		return true;
	}

	@Override
	protected void onResult(Boolean success) {
		DialogUtils.dismissProgressDialog();
		if (success) {
			DialogUtils.showToast(context, R.id.next);

			// Save session
			TorvozaAPI session = SessionProvider.getSession();
			DbHelper.saveSession(session);

		} else {
			DialogUtils.showToast(context, R.id.email);
		}
	}
}
