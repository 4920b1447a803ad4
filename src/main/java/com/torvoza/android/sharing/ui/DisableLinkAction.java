/*
 * Turns off an entity's public link in the background. run shows a progress dialog and starts the
 * task, doInBackground calls the link feature, and onResult closes the dialog, shows a toast and
 * saves the session.
 */
package com.torvoza.android.sharing.ui;

import android.content.Context;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.sharing.SendLinkFeature;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.util.AsyncTaskAction;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

public class DisableLinkAction extends AsyncTaskAction<Boolean> {

    private SendLinkFeature sendLinkFeature;
    protected Entity entity;
    protected Context context;

    public DisableLinkAction(Context context, Entity file) {
        // Make sure file supports enabling/disabling links
        this.entity = file;
        this.context = context;
        this.sendLinkFeature = SendLinkFeature.Util.validateSupport(this.entity);
    }

    @Override
    protected Boolean doInBackground() {
        try {
            sendLinkFeature.disablePublicLink();

        } catch (Exception e) {
            Log.e("Error disabling public link", e);
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        // The progress dialog is shown before super.run starts the task, and onResult dismisses
        // it.
        DialogUtils.showProgressDialog(context, R.string.disabling_link);
        super.run();
    }

    @Override
    protected void onResult(Boolean result) {
        DialogUtils.dismissProgressDialog();
        DialogUtils.showToast(context, result ? R.string.link_disabled : com.torvoza.android.R.id.email);

        // Save session
        TorvozaAPI session = SessionProvider.getSession();
        DbHelper.saveSession(session);
    }
}
