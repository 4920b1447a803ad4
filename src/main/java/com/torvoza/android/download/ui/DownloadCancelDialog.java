/*
 * An activity that only hosts a dialog asking whether to stop the download of one file. The file
 * travels in a typed SingleValueIntent, and getIntent rewraps whatever intent started the activity
 * into that type. The positive button passes the file to DownloadService.cancel. Closing the
 * dialog in any way finishes the activity.
 */
package com.torvoza.android.download.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.torvoza.android.R;
import com.torvoza.android.base.ui.SingleValueIntent;
import com.torvoza.android.download.functionality.DownloadService;

import java.io.File;

public class DownloadCancelDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AlertDialog alertDialog = createDialog();
        alertDialog.show();
    }

    private AlertDialog createDialog() {
        // Overriding dismiss ties the activity's life to the dialog: either button, or a back
        // press (cancel calls dismiss), ends the activity.
        final AlertDialog alertDialog = new AlertDialog(this) {
            @Override
            public void dismiss() {
                super.dismiss();
                finish();
            }
        };
        alertDialog.setIcon(R.drawable.empty_favorites);
        alertDialog.setTitle(com.bezeq.cloud.android.R.string.cancel_download_dialog_title);
        alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.cancel_download_dialog_msg, getIntent().getFile().getName()));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(com.bezeq.cloud.android.R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-reads the file from the launching intent. The dialog then dismisses itself as
                // usual for AlertDialog buttons.
                DownloadService.cancel(getIntent().getFile());
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.id.terms_textview), (DialogInterface.OnClickListener) null);
        return alertDialog;
    }

    static public class Intent extends SingleValueIntent<File> {
        private Intent(android.content.Intent intent) {
            super(intent);
        }

        public Intent(Context packageContext, File file) {
            super(packageContext, file, DownloadCancelDialog.class);
        }

        public File getFile() {
            return getInstance();
        }
    }

    @Override
    public Intent getIntent() {
        if (!(super.getIntent() instanceof Intent))
            setIntent(new Intent(super.getIntent()));

        return (Intent) super.getIntent();
    }

    public static Intent getIntent(android.content.Intent intent) {
        return (intent instanceof Intent) ? (Intent) intent : new Intent(intent);
    }
}
