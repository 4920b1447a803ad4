/*
 * Creates a public link for a file or folder and passes it to the system share chooser. The link
 * is generated in the background, and an analytics event is sent on success or failure. onResult
 * then saves the session and builds an ACTION_SEND chooser. When the chooser returns, the
 * overridable onActivitySendResult hook runs.
 */
package com.torvoza.android.sharing.ui;

import android.content.Intent;
import android.net.Uri;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ActivityResultHandler;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.util.AsyncTaskAction;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class ShareLinkAction extends AsyncTaskAction<String> {
	private ActivityBase0 activity;
	private Entity entity;
	private SendLinkFeature sendLinkFeature;

	public ShareLinkAction(ActivityBase0 activity, Entity entity) {
		this.activity = activity;
		this.entity = entity;
		this.sendLinkFeature = SendLinkFeature.Util.validateSupport(this.entity);
	}

	@Override
	public void run() {
		DialogUtils.showProgressDialog(activity, R.string.generating_public_link);
		super.run();
	}

	@Override
	protected String doInBackground() {
        String link = null;
        // The entity must be an AbstractFile. This cast happens outside the try, so the exception
        // handler below does not catch a failed cast.
        final AbstractFile abstractFile = (AbstractFile) entity;

		try {
            link = sendLinkFeature.generatePublicLink();

            // Folders are counted as multi-file shares with their container type, and single files
            // with their file type. The same split repeats on failure, with the exception text
            // added.
            if (abstractFile.isDirectory(true)) {
                Webtrends.sendEvent("share multi files", "share multi files", 4, null, Webtrends.getContainerType(abstractFile));
            } else {
                Webtrends.sendEvent("share file", "share single file", 3, null, Webtrends.getType(abstractFile));
            }

		} catch (Exception e) {

            if (abstractFile.isDirectory(true)) {
                Webtrends.sendEvent("share multi files", "share multi files", 4, e.toString(), Webtrends.getContainerType(abstractFile));
            } else {
                Webtrends.sendEvent("share file", "share single file", 3, e.toString(), Webtrends.getType(abstractFile));
            }

            Log.e("Error generating public link", e);
            link = null;
		}

		return link;
	}

	@Override
	protected void onResult(String link) {
		DialogUtils.dismissProgressDialog();

		// A null link stops here with an error toast, so the session is not saved and no chooser
		// opens.
		if (link == null) {
			DialogUtils.showToast(activity, R.string.generating_public_link_error);
			return;
		}

		// Save session
		TorvozaAPI session = SessionProvider.getSession();
		DbHelper.saveSession(session);

		shareLink(link);
	}

	private void shareLink(final String url) {
		new ActivityResultHandler<Void>(activity) {

			@Override
			protected Intent createIntent() {
				Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
				intent.setType("text/plain");
				String type;
				// isPhysicalContainer picks both the folder-or-file wording of the text and which
				// subject string is used.
				if (sendLinkFeature.isPhysicalContainer()) {
					type = activity.getString(R.string.folder);
				} else {
					type = activity.getString(R.string.file);
				}

				SessionProvider.getSession().getUser().getScreenName();
                AbstractFile abstractFile = (AbstractFile) entity;
                intent.putExtra(Intent.EXTRA_SUBJECT, sendLinkFeature.isPhysicalContainer() ? activity.getString(R.string.share_link_subject_folder, abstractFile.getName()) : activity.getString(R.string.share_link_subject_file, abstractFile.getName()));
				String shareText = activity.getString(R.string.share_link_text, type, url);
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				return Intent.createChooser(intent, activity.getText(R.string.share_chooser_title));
			}

			@Override
			protected void onActivityResult(int resultCode, Intent data) {
				// -1 is the value of Activity.RESULT_OK, and it is forwarded whatever code the
				// chooser returned.
				super.onActivityResult(-1, data);
			}

			@Override
			protected void onResult(Void result) {
				ShareLinkAction.this.onActivitySendResult();
			}
		}.run();
	}

	/**
	 * Empty hook for subclasses, called once the share chooser returns.
	 */
	protected void onActivitySendResult() {
	}
}
