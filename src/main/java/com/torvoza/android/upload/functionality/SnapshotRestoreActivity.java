/*
 * Drives the restore of a phone snapshot: it either shows the progress of a restore already under
 * way or, when none is running, moves data over from an old phone on the local network. In the
 * transfer path, the 4-digit code the user types builds an mDNS service type that JmDNS searches
 * for. Once a service resolves, its host and port are used to download the file list over HTTP,
 * the user picks what to restore, and SnapshotRestore.restore starts the job. Both paths end in
 * showProgress, which observes the restore, redraws the screen on the UI thread and shows a result
 * dialog when it is done. The screen only proceeds when it was launched through the nested Intent
 * class, which sets a static flag.
 */
package com.torvoza.android.upload.functionality;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilix.torvoza.api.exception.NotAuthorizedException;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.ImageViewAsyncNew;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Loader;
import info.fastpace.utils.Observer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class SnapshotRestoreActivity extends Activity {

    /**
     * Set in onCreate when there is no unfinished restore; it selects the transfer flow and the
     * action bar title.
     */
    private boolean restorePeerToPeer = false;
    /**
     * Id of the file whose thumbnail and progress are currently shown, compared in
     * resetSnapshotRestoreMessage so the image and progress poller are set up once per file.
     */
    private String fileId;
    private Dialog dialog;
    /**
     * Static, and set to true only by constructing the nested Intent; while it is false onCreate
     * finishes at once, so the screen cannot be entered any other way.
     */
    private static boolean INITIATED = false;
    /**
     * The resolved service of the old phone, written by the JmDNS listener and read later for host
     * and port by connectToOldPhone and the Start button.
     */
    protected ServiceEvent serviceEvent;
    /**
     * Kept together with restoreObserver so onDestroy can unregister the observer from the restore
     * that outlives the screen.
     */
    private SnapshotRestore observedRestore;
    private Observer<CancelableTask> restoreObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before any layout is set when the activity was not started through the nested
        // Intent.
        if (!INITIATED) {
            finish();
            return;
        }
        setContentView(R.layout.upgrade);
        SnapshotRestore snapshotRestore = SnapshotRestore.get();
        // A missing or finished restore leaves no progress to show, so the transfer from an old
        // phone is offered instead.
        if (snapshotRestore == null || snapshotRestore.isDone()) {
            restorePeerToPeer = true;
        }

        // Called after restorePeerToPeer is decided, because the title depends on it.
        bindActionbarLogo();

        if (restorePeerToPeer) {
            restoreOnNewPhone();
            return;
        }
        showProgress(snapshotRestore);
    }

    /**
     * Asks for the 4-digit code shown on the old phone; Continue or Enter start searchOldPhone,
     * while cancelling or the negative button close the activity. It is called again after a
     * failed search, so the prompt can appear several times.
     */
    private void restoreOnNewPhone() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.bezeq.cloud.android.R.string.type_the_4_digits_generated_by_your_old_phone);
        final EditText editText = new EditText(this);
        editText.setHint(com.bezeq.cloud.android.R.string.code);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(editText);
        builder.setPositiveButton(com.bezeq.cloud.android.R.string.continue_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchOldPhone(imm, editText);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.setNegativeButton(R.id.list_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        final AlertDialog alertDialog = builder.create();

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter only acts on key down with exactly 4 characters; it dismisses the dialog
                // itself because no button click does it, and returning false otherwise lets the
                // EditText handle the key normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (editText.getText().toString().length() == 4) {
                            alertDialog.dismiss();
                            searchOldPhone(imm, editText);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // The dialog is kept in the field and cannot be dismissed by touching outside, so it only
        // closes through its buttons, Enter or cancel.
        dialog = alertDialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Keeps the soft keyboard open so the code can be typed right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // AlertDialog only has its buttons after it is shown, so Continue is looked up and
        // disabled after show().
        final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Continue is enabled only at exactly 4 characters: "123" and "12345" leave it
                // disabled, "1234" enables it, since the number input type sets no maximum length.
                String s = editText.getText().toString();
                boolean isCorrectLength = s.length() == 4;
                button.setEnabled(isCorrectLength);
            }
        });
    }

    /**
     * Searches the network for the old phone's service while a progress dialog is up;
     * pd.isShowing() serves as the shared "still searching" flag, so each callback (timeout,
     * resolution, cancel, error) checks it and acts only while the search is live.
     */
    protected void searchOldPhone(final InputMethodManager imm, EditText editText) {

        final String code = editText.getText().toString();
        // Hides the keyboard opened for the code entry.
        imm.toggleSoftInput(0, 0);
        final ProgressDialog pd = DialogUtils.showProgressDialog(this, com.bezeq.cloud.android.R.string.searching_old_phone);
        // After 10 seconds a still-showing progress dialog means nothing was found: the user gets
        // a toast and the code prompt again.
        Application.getUiThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pd.isShowing()) {
                    DialogUtils.dismissProgressDialog();
                    DialogUtils.showToast(SnapshotRestoreActivity.this, getString(com.bezeq.cloud.android.R.string.error_finding_old_phone), Toast.LENGTH_LONG);
                    restoreOnNewPhone();
                }
            }
        }, 10000);
        // Runs on a new thread because resolving the address and creating JmDNS do network work.
        info.fastpace.utils.Thread.runInNewThread(new Runnable() {
            @Override
            public void run() {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Wi-Fi multicast reception, which mDNS discovery relies on, is enabled by holding
                // this lock; it is acquired once and released in stopSearch.
                final WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("lock");
                try {
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();
                    String ip = DeviceUtils.getIp();
                    final InetAddress ipAddress = InetAddress.getByName(ip);
                    final JmDNS jmdns = JmDNS.create(ipAddress);
                    Application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was already dismissed, for example by the timeout,
                            // before JmDNS was ready, the search stops at once so the lock and
                            // JmDNS are not left open; otherwise stopping is tied to the dialog's
                            // dismissal.
                            if (!pd.isShowing()) {
                                stopSearch(multicastLock, jmdns);
                                return;
                            }
                            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    stopSearch(multicastLock, jmdns);
                                }
                            });
                        }
                    });
                    // The service type is built from the code, so only a phone advertising with
                    // the same code is matched.
                    final String type = PeerToPeerMigrate.buildType(code);
                    final ServiceListener listener = new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent serviceEvent) {
                            // An added event does not carry the address and port, so resolution is
                            // requested; the answer arrives in serviceResolved.
                            jmdns.requestServiceInfo(serviceEvent.getType(), serviceEvent.getName());
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent serviceEvent) {
                        }

                        @Override
                        public void serviceResolved(ServiceEvent serviceEvent) {
                            // Only the first resolution during a live search is used: it stores
                            // the event and removes the listener so later resolutions do not
                            // connect again; it runs on a JmDNS thread and connectToOldPhone moves
                            // to the UI thread itself.
                            if (pd.isShowing()) {
                                DialogUtils.dismissProgressDialog();
                                SnapshotRestoreActivity.this.serviceEvent = serviceEvent;
                                jmdns.removeServiceListener(type, this);
                                connectToOldPhone();
                            }
                        }
                    };
                    jmdns.addServiceListener(type, listener);
                    // The user cancelling the progress dialog stops listening and closes the
                    // activity.
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            DialogUtils.dismissProgressDialog();
                            jmdns.removeServiceListener(type, listener);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // On any failure during setup the JmDNS instance may not exist, so only the
                    // multicast lock is released before closing the screen.
                    Application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissProgressDialog();
                            DialogUtils.showToast(SnapshotRestoreActivity.this, getString(com.bezeq.cloud.android.R.string.error_finding_old_phone), Toast.LENGTH_LONG);
                            stopSearch(multicastLock, null);
                            finish();
                        }
                    });
                }
            }
        });
    }

    private void stopSearch(final WifiManager.MulticastLock multicastLock, final JmDNS jmdns) {
        // The isHeld check keeps a second stop call from releasing a reference-counted lock that
        // is no longer held.
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
        if (jmdns != null) {
            // JmDNS is closed on its own thread so the caller, often the UI thread, does not wait
            // on network shutdown; failures there are only logged.
            info.fastpace.utils.Thread.runInNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        jmdns.close();
                    } catch (Exception e) {
                        Log.e("", e);
                    }
                }
            });
        }
    }

    /**
     * Connect to old phone and download files metadata.
     */
    private void connectToOldPhone() {
        // Posted to the UI thread because it is called from a JmDNS listener thread.
        Application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog progressDialog = DialogUtils.showProgressDialog(SnapshotRestoreActivity.this, com.bezeq.cloud.android.R.string.connecting_to_old_phone);
                // Cancelling closes the screen; the download thread still finishes, but its
                // isShowing checks keep it from acting afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                info.fastpace.utils.Thread.runInNewThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timestamp gives each fetched file list its own name in the external
                        // cache directory.
                        final File snapshotLocalFile = new File(Application.get().getExternalCacheDir(), "snapshot_" + System.currentTimeMillis());
                        final Downloader downloader = new Downloader("http://" + serviceEvent.getInfo().getHostAddress() + ":" + serviceEvent.getInfo().getPort() + "/getFiles", 0L, snapshotLocalFile);
                        try {
                            // The Auth-Token header carries a value derived from this device's own
                            // IP address.
                            downloader.putHeader("Auth-Token", PeerToPeerMigrate.getIpHashed(DeviceUtils.getIp()));
                            downloader.runUnsafe();
                        } catch (Exception e) {
                            // A failure is reported only if the progress dialog is still up, so a
                            // cancelled connection stays silent.
                            if (progressDialog.isShowing()) {
                                DialogUtils.dismissProgressDialog();
                                final HttpURLConnection conn = downloader.getConn();
                                // Stays 0 when no response code can be read, which matches no
                                // status and leaves the generic message in place.
                                int responseCode = 0;
                                try {
                                    responseCode = conn.getResponseCode();
                                } catch (IOException e1) {
                                    Log.e("", e1);
                                }
                                final int responseCodeFinal = responseCode;
                                Application.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(SnapshotRestoreActivity.this).setTitle(com.bezeq.cloud.android.R.string.connection_error).setNeutralButton(R.id.terms_textview, null).create();
                                        alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.could_not_connect_to_old_phone));
                                        // A 401 response replaces the generic message with the
                                        // authentication error message.
                                        if (responseCodeFinal == NanoHTTPD.Response.Status.UNAUTHORIZED.getRequestStatus()) {
                                            alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.swap_phones_authentication_error_message));
                                        }
                                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                finish();
                                            }
                                        });
                                        alertDialog.show();

                                    }
                                });
                            }
                            // Returns so the restore chooser is not opened after a failure.
                            return;
                        }
                        // On success the chooser opens only if the user did not cancel while the
                        // download ran.
                        if (progressDialog.isShowing()) {
                            DialogUtils.dismissProgressDialog();
                            showRestoreChooser(snapshotLocalFile);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lets the user pick what to restore from the fetched file list; the dialog can only be left
     * by Start or by cancelling, which closes the activity.
     */
    private void showRestoreChooser(final File snapshotLocalFile) {
        Application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotRestoreActivity.this);
                // The array of checked states is sized from the options string array and filled
                // with true, so every option starts checked.
                final boolean[] choices = new boolean[getResources().getStringArray(com.bezeq.cloud.android.R.array.snapshot_restore_options).length];
                Arrays.fill(choices, true);
                builder.setTitle(com.bezeq.cloud.android.R.string.what_to_restore);
                builder.setMultiChoiceItems(com.bezeq.cloud.android.R.array.snapshot_restore_options, choices, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean checked) {
                        // After each toggle, Start is enabled while at least one list item is
                        // checked and disabled once none are, read from the list view's own check
                        // state.
                        AlertDialog alertDialog = (AlertDialog) dialogInterface;
                        Button button = (alertDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        for (int checkedItem = 0; checkedItem < choices.length; checkedItem++) {
                            boolean isItemChecked = alertDialog.getListView().isItemChecked(checkedItem);
                            if (isItemChecked) {
                                button.setEnabled(true);
                                return;
                            }
                        }
                        button.setEnabled(false);
                    }
                });
                builder.setPositiveButton(com.bezeq.cloud.android.R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialogInterface;
                        // The checked states of positions 0, 1 and 2 become the three option flags
                        // of the new restore, along with the old phone's host, port and the
                        // fetched file list.
                        SnapshotRestore restore = SnapshotRestore.restore(serviceEvent.getInfo().getHostAddress(), serviceEvent.getInfo().getPort(), snapshotLocalFile, alertDialog.getListView().isItemChecked(0), alertDialog.getListView().isItemChecked(1), alertDialog.getListView().isItemChecked(2));
                        // The progress screen from the layout already set in onCreate takes over
                        // once the restore has started.
                        showProgress(restore);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Wires the Stop button to cancel the restore and close the screen, keeps the screen on until
     * the restore is done, and registers an observer that redraws progress and shows the final
     * dialog.
     */
    private void showProgress(final SnapshotRestore snapshotRestore) {
        final Button stop = (Button) findViewById(com.bezeq.cloud.android.R.id.button);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snapshotRestore.cancel();
                finish();
            }
        });
        stop.setKeepScreenOn(true);
        Observer<CancelableTask> observer = new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask args) {
                // Updates may arrive off the UI thread, so all view work is posted to it.
                Application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetSnapshotRestoreMessage(snapshotRestore);
                        // A finished restore with an error shows a failure dialog, with its own
                        // message for a storage-full or not-authorized error; a finished restore
                        // with no error and no success shows no dialog.
                        if (snapshotRestore.isDone()) {
                            stop.setKeepScreenOn(false);
                            if (snapshotRestore.getError() != null) {
                                AlertDialog alertDialog = new AlertDialog.Builder(SnapshotRestoreActivity.this).setTitle(com.bezeq.cloud.android.R.string.snapshot_restore_failure).setNeutralButton(R.id.terms_textview, null).create();
                                alertDialog.setCanceledOnTouchOutside(false);
                                if (snapshotRestore.getError() instanceof StorageFullException) {
                                    alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.storage_full));
                                }
                                if (snapshotRestore.getError() instanceof NotAuthorizedException) {
                                    alertDialog.setMessage(getString(com.bezeq.cloud.android.R.string.swap_phones_authentication_error_message));
                                }
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                                alertDialog.show();
                            } else if (snapshotRestore.isSuccessful()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotRestoreActivity.this);
                                builder.setNeutralButton(R.id.terms_textview, null);
                                String title = getString(com.bezeq.cloud.android.R.string.snapshot_restore_success);
                                String msg = "";
                                // The success dialog only gets a message when contacts were part
                                // of the restore; otherwise it shows the title alone.
                                if (snapshotRestore.isContactsRestore()) {
                                    msg = getString(com.bezeq.cloud.android.R.string.snapshot_contacts_restore_msg);
                                }
                                if (msg.length() != 0) {
                                    builder.setMessage(msg);
                                }
                                builder.setTitle(title);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    }
                });
            }
        };
        // The observer and restore are remembered for onDestroy, and the screen is drawn once
        // right away instead of waiting for the first update.
        snapshotRestore.addObserver(observer);
        observedRestore = snapshotRestore;
        restoreObserver = observer;
        resetSnapshotRestoreMessage(snapshotRestore);
    }

    /**
     * Does nothing once the restore is done. Otherwise it refreshes the counts and, when the
     * current file changes, swaps the thumbnail and starts polling that file's download progress.
     */
    private void resetSnapshotRestoreMessage(final SnapshotRestore snapshotRestore) {
        if (snapshotRestore.isDone()) {
            return;
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(com.bezeq.cloud.android.R.id.progress_bar);
        setSnapshotRestoreProgressMessage(snapshotRestore);
        final String fileIdNew = snapshotRestore.getFileId();
        // A null id, or the same id as last time, skips the image and poller setup, so they are
        // not restarted on every update.
        if (fileIdNew != null && !fileIdNew.equals(fileId)) {
            ImageViewAsyncNew imageView = (ImageViewAsyncNew) findViewById(com.bezeq.cloud.android.R.id.imageView);
            ImageViewAsyncNew.Helper<?> helper;
            // For a transfer from another phone the thumbnail comes from
            // snapshotRestore.getThumbnail on a new thread per load; a failure is logged and
            // yields null.
            if (snapshotRestore.isPeerToPeer()) {
                final Loader<Bitmap> loader = new Loader<Bitmap>() {
                    @Override
                    public Bitmap create() {
                        Bitmap thumbnail = null;
                        try {
                            thumbnail = snapshotRestore.getThumbnail(fileIdNew);
                        } catch (Exception e) {
                            Log.e("", e);
                        }
                        return thumbnail;
                    }
                };
                final Executor executor = new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        info.fastpace.utils.Thread.runInNewThread(runnable);
                    }
                };
                helper = new ImageViewAsyncNew.Helper<String>(fileIdNew) {
                    @Override
                    protected Loader<Bitmap> createLoader() {
                        return new Loader<Bitmap>(loader, executor) {
                            @Override
                            public Bitmap create() {
                                return null;
                            }
                        };
                    }
                };
            } else {
                // Otherwise the thumbnail is loaded from the restore's remote file.
                OwnerFile snapshotRestoreRemoteFile = snapshotRestore.getRemoteFile();
                helper = new ImageViewAsyncRemoteHelper(snapshotRestoreRemoteFile);
            }
            imageView.setData(helper);
            final Downloader snapshotDownloader = snapshotRestore.getDownloader();
            if (snapshotDownloader != null) {
                // fileId is updated only when a downloader exists, so without one the image is set
                // again on the next update.
                fileId = fileIdNew;
                // The poller runs once right away on the UI thread, then every 100 ms through the
                // UI handler until its downloader is done; a poller for an earlier file keeps
                // running until its own download ends.
                new Runnable() {
                    @Override
                    public void run() {
                        int progress = snapshotDownloader.getProgress();
                        progressBar.setProgress(progress);
                        if (!snapshotDownloader.isDone()) {
                            Application.getUiThreadHandler().postDelayed(this, 100);
                        }
                    }
                }.run();
            }
        }
    }

    /**
     * Shows nothing until the snapshot is known. The contacts line says not requested, complete
     * when there is no contacts file or the count is 0, restored by system once the file is
     * downloaded, or else keeps the downloading text and shows the notification icon.
     */
    private void setSnapshotRestoreProgressMessage(SnapshotRestore snapshotRestore) {
        SnapshotBackup.Snapshot snapshot = snapshotRestore.getSnapshot();
        if (snapshot != null) {
            String contactsCount = getString(com.bezeq.cloud.android.R.string.snapshot_downloading_contacts_file);
            if (!snapshotRestore.isContactsRestore()) {
                contactsCount = getString(com.bezeq.cloud.android.R.string.not_requested);
            } else if (snapshot.contacts.fileid == null || snapshot.contacts.count == 0) {
                contactsCount = getString(com.bezeq.cloud.android.R.string.snapshot_complete);
            } else if (snapshotRestore.isContactsFileDownloaded()) {
                contactsCount = getString(com.bezeq.cloud.android.R.string.restored_by_system);
            } else {
                ImageViewAsyncNew imageView = (ImageViewAsyncNew) findViewById(com.bezeq.cloud.android.R.id.imageView);
                imageView.setImageResource(R.drawable.torvoza_notification);
            }
            TextView contactsCountTextView = (TextView) findViewById(com.bezeq.cloud.android.R.id.contacts_count);
            contactsCountTextView.setText(contactsCount);
            // Photos and videos show their list sizes, e.g. 12 photos shows "12", unless that
            // category was not requested.
            String photosCount = "" + snapshotRestore.getSnapshot().photos.size();
            if (!snapshotRestore.isPhotosRestore()) {
                photosCount = getString(com.bezeq.cloud.android.R.string.not_requested);
            }
            TextView photosCountTextView = (TextView) findViewById(com.bezeq.cloud.android.R.id.photos_count);
            photosCountTextView.setText(photosCount);
            String videosCount = "" + snapshotRestore.getSnapshot().videos.size();
            if (!snapshotRestore.isVideosRestore()) {
                videosCount = getString(com.bezeq.cloud.android.R.string.not_requested);
            }
            TextView videosCountTextView = (TextView) findViewById(com.bezeq.cloud.android.R.id.videos_count);
            videosCountTextView.setText(videosCount);
        }
    }

    /**
     * The title is the restore title, replaced by the transfer title in the peer-to-peer flow;
     * nothing is set when there is no action bar.
     */
    protected void bindActionbarLogo() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(com.bezeq.cloud.android.R.string.restore);
            if (restorePeerToPeer) {
                actionBar.setTitle(com.bezeq.cloud.android.R.string.transfer_to_here);
            }
            actionBar.setIcon(R.drawable.actionbar_button_pressed);
        }
    }

    @Override
    public void onBackPressed() {
        // Disable back button
    }

    @Override
    protected void onDestroy() {
        // The restore outlives this screen: it no longer reports to it.
        if (observedRestore != null) {
            observedRestore.removeObserver(restoreObserver);
        }
        super.onDestroy();
    }

    /**
     * Launch intent for this screen; constructing it sets the static flag that onCreate requires.
     */
    public static class Intent extends android.content.Intent {

        public Intent(Context context) {
            super(context, SnapshotRestoreActivity.class);
            INITIATED = true;
        }

    }
}
