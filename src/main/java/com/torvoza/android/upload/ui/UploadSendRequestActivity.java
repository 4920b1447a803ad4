/*
 * Accepts share intents and turns their URIs into local files, which it queues for upload to a
 * folder the user picks. The URIs are resolved on a background task behind a cancellable progress
 * dialog, and the result is handled back on the UI thread. Without a session, the first file is
 * kept in a static field, and the nested Intent can later send that file back here after sign-in.
 * With a session, a chooser dialog leads to a FolderChooser launched with request code 10.
 * onActivityResult then passes the chosen entity's id to startUpload.
 */
package com.torvoza.android.upload.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.files.ui.ChooserDialogCreator;
import com.torvoza.android.files.ui.FolderChooser;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadSendRequestActivity extends Activity {

    /**
     * Shared by all instances and threads, hence static and volatile. It holds only the first file
     * pending sign-in and is cleared once a session exists.
     */
    private static volatile File uploadFile = null;

    private static void ClearFileToSend() {
    	uploadFile  = null;
    }
           
    public static File getFileToSend() {
    	return uploadFile;
    }
    
    
    public static class Intent extends android.content.Intent {

        /**
         * Builds the intent from the stored pending file, so getFileToSend() must be non-null when
         * this is constructed.
         */
        public Intent(Context context) {
            super(context, UploadSendRequestActivity.class);
            setAction(ACTION_SEND);
            setData(Uri.fromFile(uploadFile));
        }

    }

    /**
     * Written by the worker in runImpl and read on the UI thread only after the task completes.
     */
    private List<File> files;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Handling upload request...");
        pd.show();
        final CancelableTask cancelableTask = new CancelableTask() {
            @Override
            protected void runImpl() throws Exception {
                files = getFiles(getIntent());
            }
        };
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelableTask.cancel();
            }
        });
        cancelableTask.addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask args) {
                // On success, the files are handled on the UI thread unless the activity is
                // already finishing. A cancelled or unsuccessful task just finishes the activity.
                if (cancelableTask.isDone()) {
                    pd.dismiss();
                    if (cancelableTask.isSuccessful()) {
                        Application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing())
                                    handleFiles();
                            }
                        });
                    } else {
                        UploadSendRequestActivity.this.finish();
                    }
                }
            }
        });

        info.fastpace.utils.Thread.runInNewThread(cancelableTask);
    }

    private void handleFiles() {
        // The list is empty when the intent had no URIs or when every URI was skipped or filtered
        // out.
        if (files == null || files.isEmpty()) {
            DialogUtils.showToast(UploadSendRequestActivity.this, getString(R.string.cannot_send_file), Toast.LENGTH_SHORT);
            UploadSendRequestActivity.this.finish();
        } else {
            if (SessionProvider.getSession() == null) {
                DialogUtils.showToast(this, getString(R.string.please_first_sign_into_torvoza), Toast.LENGTH_LONG);
                uploadFile = files.get(0);
                Application.restart(this);
            } else {
                // Clears the pending file so that a later launch does not send it again.
                ClearFileToSend();
                new ChooserDialogCreator(this){
	                    @Override
	                    protected void onResult(Entity selectedEntity) {
	                        // A null result means the chooser closed without a selection.
	                        if (selectedEntity == null) {
	                        	UploadSendRequestActivity.this.finish();	                        
	                        } else {
	                            android.content.Intent intent = new FolderChooser.Intent(UploadSendRequestActivity.this, selectedEntity);
	                            startActivityForResult(intent, 10);
	                        }
	                    }
	                }.run();
            }
        }
    }
    
    protected void startUpload(android.content.Intent request, Entity.Id entityId) {
        final List<UploadData> uploads = new ArrayList<UploadData>();
        // Falls back to parsing the request again when files is null, which here happens on the UI
        // thread.
        final List<File> toSend = files != null ? files : getFiles(request);
        for (File file : toSend) {
            final UploadData uploadData = new UploadData(file, entityId);
            uploads.add(uploadData);      
        }
        
        UploadService.get().addAsync(uploads);
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the chooser returned nothing. The activity finishes in every case.
        if (data != null) {
            Entity selectedEntity = (Entity) data.getSerializableExtra("SELECTED_ENTITY");
            if (selectedEntity != null) {
                startUpload(getIntent(), selectedEntity.getEntityId());
            }
        }
        finish();

    }

    private List<File> getFiles(android.content.Intent data) {
        ArrayList<File> result = new ArrayList<File>();
        // Tries the multiple-stream list first, then the intent data, then a single Uri in the
        // STREAM extra.
        ArrayList<Uri> uris = data.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (uris == null) {
            uris = new ArrayList<Uri>();
            Uri data2 = data.getData();
            if (data2 == null) {
                data2 = getUri(data.getExtras());
            }
            if (data2 != null) {
                uris.add(data2);
            }
        }
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            try {
                File file = null;
                String scheme = uri.getScheme();
                // A file URI gives its path directly. Other schemes are queried for the MediaStore
                // DATA column, and only the first row is used.
                if ("file".equals(scheme)) {
                    file = new File(uri.getPath());
                } else {
                    String[] proj = { android.provider.MediaStore.Images.Media.DATA };
                    Cursor cursor = managedQuery(uri, proj, null, null, null);
                    if (cursor != null) {
                        try {
                            // Stops managed handling so the cursor's lifetime is controlled by the
                            // finally block that closes it.
                            stopManagingCursor(cursor);
                            int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String filePath = cursor.getString(column_index);
                            file = new File(filePath);
                        } finally {
                            cursor.close();
                        }
                    }
                }
                // Files inside the app's own data directory are dropped from the result.
                if (file != null && !isInAppDataDir(file)) {
                    result.add(file);
                }
            } catch (Exception e) {
                // A URI that fails is logged and skipped, and the remaining URIs are still
                // processed.
                Log.e("Failed getting file from Intent", e);
            }
        }
        return result;
    }

    private boolean isInAppDataDir(File file) {
        try {
            // Compares canonical paths, so links and ".." segments are resolved first. With
            // dataDir /d/app, the path /d/app/files/a matches, but /d/appx/a does not, because the
            // separator is appended. An IOException counts as inside, so that file is dropped.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private Uri getUri(Bundle extras) {
        // Only a Uri object is accepted. Any other value type gives null.
        Object uri = extras.get("android.intent.extra.STREAM");
        if (uri instanceof Uri) {
            return (Uri) uri;
        } else {
            return null;
        }
    }

}
