/*
 * Asks for confirmation before disabling a link. The dialog's message is formatted with the
 * entity's name, and only the positive button goes on to the progress dialog and the background
 * task.
 */
package com.torvoza.android.sharing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.R;

public class DisableLinkConfirmation extends DisableLinkAction {

    public DisableLinkConfirmation(Context context, Entity file) {
        super(context, file);
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.id.ten_sec_back, entity.getName()));
        builder.setPositiveButton(R.id.list_item_primary, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls DisableLinkAction.run rather than this override, so the confirmation is
                // not shown again.
                DisableLinkConfirmation.super.run();
            }
        });
        builder.setNegativeButton(R.id.list_item_secondary, null);
        builder.create().show();
    }

}
