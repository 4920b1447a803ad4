/*
 * Lets the user send feedback by email, with the device log optionally attached. sendFeedback asks
 * whether to attach logs; on yes, a CollectLogTask dumps logcat into a file on a background thread
 * while a cancelable progress dialog shows, and its observer opens the email chooser on the UI
 * thread when it finishes. On no, the email opens straight away with no attachment.
 */
package com.torvoza.android.pref.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Holds the context used for dialogs, strings and starting the email chooser.
 */
public class UserFeedback {

	private Context context;

	public UserFeedback(Context con) {
		this.context = con;
	}

	protected void sendFeedback() {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(com.bezeq.cloud.android.R.string.feedback))
				.setIcon(R.drawable.dialog_warning)
				.setMessage(com.bezeq.cloud.android.R.string.attach_logs_question)
				.setPositiveButton(
						R.id.list_item_primary,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The task, its progress dialog and its observer are created per
								// tap, so each answer starts an independent collection.
								final CollectLogTask collectLogTask = new CollectLogTask();
								final ProgressDialog dialog2 = DialogUtils
										.showProgressDialog(
												context,
												com.bezeq.cloud.android.R.string.acquiring_log_progress_dialog_message);
								// Cancelling the progress dialog cancels the task, which stops
								// copying lines and leaves no log file.
								dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {										
									@Override
									public void onCancel(DialogInterface dialog) {
										collectLogTask.cancel();										
									}
								});
								
								// update may run on the task's thread and more than once, so the
								// work waits for isDone and then moves to the UI thread.
								collectLogTask.addObserver(new Observer<CancelableTask>() {
									@Override
									public void update(CancelableTask data) {
										if (collectLogTask.isDone()) {
											Application.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													DialogUtils.dismissProgressDialog();
													// A cancelled collection opens no email at all; a
													// failed one shows a toast but still opens the
													// email, without an attachment.
													if (!collectLogTask.isCanceled()) {
													if (!collectLogTask.isSuccessful()) {
														DialogUtils.showToast(
																context,
																com.bezeq.cloud.android.R.string.failed_to_attach_logs);
													}
													// getLogFile is non-null only when the whole log was
													// copied, so a partial file is never attached.
													fireFeedbackEmail(collectLogTask.getLogFile());
													}
												}
											});
										}
									}
								});
								info.fastpace.utils.Thread.runInNewThread(collectLogTask);
							}
						})
				.setNegativeButton(R.id.list_item_secondary,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Declining skips log collection and opens the email with no
								// attachment.
								fireFeedbackEmail(null);
							}
						}).show();
	}

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 with the configured recipient and subject,
     * and lets the user pick the app through a chooser.
     */
    private void fireFeedbackEmail(File logFile) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { context.getString(com.bezeq.cloud.android.R.string.send_feedback_to) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(com.bezeq.cloud.android.R.string.send_feedback_subject));
		// A null file means no EXTRA_STREAM, so the email carries no attachment.
		if (logFile != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
		}
		context.startActivity(Intent.createChooser(emailIntent,
				context.getString(com.bezeq.cloud.android.R.string.send_feedback_using)));
	}

    /**
     * Copies a device info header and the current logcat output into a text file in the external
     * cache directory.
     */
    private static class CollectLogTask extends CancelableTask {
        /**
         * Stays null until the copy loop completes, which signals that the file is whole.
         */
        private File logFile = null;

        public File getLogFile() {
            return logFile;
        }

        @Override
		protected void runImpl() throws Exception  {
            BufferedReader log = null;
            BufferedWriter writer = null;
            Process process = null;
            try {
                ArrayList<String> commandLine = new ArrayList<String>();
                // With -d, logcat dumps the existing log and exits, so the read loop below ends at
                // end of stream.
                commandLine.add("logcat");
                commandLine.add("-d");

                process = Runtime.getRuntime().exec(
                        commandLine.toArray(new String[0]));

                log = new BufferedReader(new InputStreamReader(process
                        .getInputStream()));

                // The name carries the current time, so each run writes a new file instead of
                // overwriting an older one.
                File outFile = new File(DeviceUtils.getExternalCacheDir(),
                        "log" + getTimeInDateFormat() + ".txt");
                writer = new BufferedWriter(new FileWriter(outFile));
                writer.write("************ Device Info ************");
                writer.newLine();
                // Needs a session with a user; without one this line throws and the task fails
                // before any log line is copied.
                writer.write("Email: "
                        + SessionProvider.getSession().getUser().getEmail());
                writer.newLine();
                writer.write("Android Version: " + Build.VERSION.RELEASE);
                writer.newLine();
                writer.write("Device Model: " + Build.MANUFACTURER + " "
                        + Build.MODEL);
                writer.newLine();
                writer.write("App version: "
                        + Application.get().getAppVersion());
                writer.newLine();
                writer.newLine();

                String line;
                while ((line = log.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                    // Checking after each line lets a cancel stop the copy early; the partial file
                    // stays on disk but logFile remains null.
                    if (isCanceled()) return;
                }
                logFile = outFile;
            } catch (IOException e) {
                Log.e("CollectLogTask.doInBackground failed", e);
                // The failure is logged and rethrown, so the task ends without a log file.
                throw e;
            } 
            finally {
            	// Closing in finally releases the readers, the process streams and the logcat
            	// process on success, cancel and failure alike.
            	IOUtils.closeQuietly(log);
            	IOUtils.closeQuietly(writer);
            	if (process != null) {
            		IOUtils.closeQuietly(process.getErrorStream());
            		IOUtils.closeQuietly(process.getOutputStream());
            		process.destroy();
            	}
            }
        }

        private String getTimeInDateFormat() {
            // hh is the 12-hour clock with no AM or PM marker, so 14:05:09 is written as 02-05-09.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
            String time = formatter.format(new Date());
            return time;
        }
    }

}
