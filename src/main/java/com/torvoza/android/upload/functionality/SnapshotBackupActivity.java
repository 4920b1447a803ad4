/*
 * Shows the progress of the snapshot backup that is already running and lets the user stop it.
 * onCreate takes the running backup from SnapshotBackup.get(), or closes at once if there is none.
 * It then registers an observer whose updates are moved onto the UI thread to redraw the counts
 * or, once the backup is done, to show a result dialog. resetSnapshotBackupMessage fills the
 * contacts, photos and videos counters and starts a progress poll for each new uploader. Closing
 * the screen by any path cancels the backup in onDestroy.
 */
package com.torvoza.android.upload.functionality;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.pref.ui.BackupContacts;
import com.torvoza.android.util.ImageViewAsyncLocalHelper;
import com.torvoza.android.util.ImageViewAsyncNew;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

public class SnapshotBackupActivity extends Activity {

	public static class Intent extends android.content.Intent {

		public Intent(Context packageContext) {
			super(packageContext, SnapshotBackupActivity.class);
		}

	}

	private UploaderNew snapshotUploader;

	private SnapshotBackup snapshotBackup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lifts every StrictMode thread check for the UI thread, so disk or network calls made
		// there are not flagged; only API levels above 9 run this.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		snapshotBackup = SnapshotBackup.get();
		// With no backup in progress there is nothing to show, so the activity closes before any
		// layout is set.
		if (snapshotBackup == null) {
			finish();
		} else {
			setContentView(R.layout.upgrade);

			bindActionbarLogo();

			final Button stop = (Button) findViewById(com.bezeq.cloud.android.R.id.button);
			stop.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The cancel check avoids cancelling twice; onDestroy cancels again after
					// finish in any case.
					if (snapshotBackup != null && !snapshotBackup.isCanceled()) {
						snapshotBackup.cancel();
					}
					finish();
				};
			});
			// Keeps the screen awake while the backup runs; this is turned off once the backup is
			// done.
			stop.setKeepScreenOn(true);

			snapshotBackup.addObserver(new Observer<CancelableTask>() {
				public void update(CancelableTask args) {
					// Observer updates can arrive off the UI thread, so all view changes are
					// posted to it.
					Application.runOnUiThread(new Runnable() {

						public void run() {
							boolean isDone = snapshotBackup.isDone();
							if (!isDone) {
								resetSnapshotBackupMessage();
							} else {
								stop.setKeepScreenOn(false);
								if (snapshotBackup.isSuccessful()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotBackupActivity.this).setTitle(com.bezeq.cloud.android.R.string.snapshot_backup_successful).setNeutralButton(R.id.terms_textview, null);

									AlertDialog alertDialog = builder.create();
									alertDialog.setCanceledOnTouchOutside(false);
									alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											finish();
										}
									});
									alertDialog.show();
								}
								if (snapshotBackup.getError() != null) {
									// A full cloud store gets its own dialog whose positive button
									// opens the upgrade screen; other errors share one generic
									// failure dialog.
									if (snapshotBackup.getError() instanceof StorageFullException) {
										AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotBackupActivity.this);
										builder.setTitle(com.bezeq.cloud.android.R.string.snapshot_backup_cloud_full_title);
										builder.setMessage(com.bezeq.cloud.android.R.string.storage_full_dialog_message);
										builder.setPositiveButton(com.bezeq.cloud.android.R.string.yes_shout, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												android.content.Intent intent = new UpgradeActivity.Intent(SnapshotBackupActivity.this);
												startActivity(intent);
												finish();
											}
										});
										builder.setNegativeButton(R.id.list_item, null);
										builder.show();
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(SnapshotBackupActivity.this).setTitle(com.bezeq.cloud.android.R.string.snapshot_backup_failure).setNeutralButton(R.id.terms_textview, null);

										AlertDialog alertDialog = builder.create();
										alertDialog.setCanceledOnTouchOutside(false);
										alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
											public void onDismiss(DialogInterface dialog) {
												finish();
											}
										});
										alertDialog.show();
									}
								}
							}
						}
					});
				}
			});

			// Fills the counters once right away, without waiting for the first observer update.
			resetSnapshotBackupMessage();
		}
	}

	/**
	 * Redraws the three remaining-item counters and binds the current upload; it does nothing once
	 * the backup is done.
	 */
	private void resetSnapshotBackupMessage() {
		if (!snapshotBackup.isDone()) {
			String message = getString(com.bezeq.cloud.android.R.string.snapshot_complete);
			BackupContacts.BackupNowTask backupContactsTask = snapshotBackup.getContactsBackupTask();

			{
				if (!backupContactsTask.isDone()) {
					ImageViewAsyncNew imageViewAsyncNew = (ImageViewAsyncNew) findViewById(com.bezeq.cloud.android.R.id.imageView);
					imageViewAsyncNew.setImageResource(R.drawable.torvoza_notification);
					// Contacts still to process, e.g. 120 contacts with 80 processed shows "40";
					// at zero the contacts file itself is uploading.
					int count = backupContactsTask.getNumOfContacts() - backupContactsTask.getNumOfProcessedContacts();
					if (count == 0) {
						message = getString(com.bezeq.cloud.android.R.string.snapshot_uploading_contacts_file);
					} else {
						message = count + "";
					}
				}
				TextView contactsCountView = (TextView) findViewById(com.bezeq.cloud.android.R.id.contacts_count);
				contactsCountView.setText(message);
			}

			message = getString(com.bezeq.cloud.android.R.string.calculating);
			// Photo and video counts stay at the calculating text until the contacts task is done.
			if (backupContactsTask.isDone()) {
				// Remaining photos are those found minus those already in the snapshot, e.g. 50
				// found and 30 stored shows "20".
				int count = snapshotBackup.getPhotos().size() - snapshotBackup.getSnapshot().photos.size();
				if (count == 0) {
					message = getString(com.bezeq.cloud.android.R.string.snapshot_complete);
				} else {
					message = count + "";
				}
			}
			{
				TextView photosCountView = (TextView) findViewById(com.bezeq.cloud.android.R.id.photos_count);
				photosCountView.setText(message);
			}

			message = getString(com.bezeq.cloud.android.R.string.calculating);
			if (backupContactsTask.isDone()) {
				int count = snapshotBackup.getVideos().size() - snapshotBackup.getSnapshot().videos.size();
				if (count == 0) {
					message = getString(com.bezeq.cloud.android.R.string.snapshot_complete);
				} else {
					message = count + "";
				}
			}
			{
				TextView videosCountView = (TextView) findViewById(com.bezeq.cloud.android.R.id.videos_count);
				videosCountView.setText(message);
			}

			final ProgressBar progressBar = (ProgressBar) findViewById(com.bezeq.cloud.android.R.id.progress_bar);
			final UploaderNew snapshotUploaderNew = snapshotBackup.getUplpader();
			// The identity check starts one thumbnail binding and one polling loop per uploader,
			// not a new loop on every observer update.
			if (snapshotUploaderNew != null && snapshotUploaderNew != snapshotUploader) {
				snapshotUploader = snapshotUploaderNew;
				ImageViewAsyncNew imageViewAsyncNew = (ImageViewAsyncNew) findViewById(com.bezeq.cloud.android.R.id.imageView);
				imageViewAsyncNew.setData(new ImageViewAsyncLocalHelper(snapshotUploaderNew.getSource()));
				// Polls the upload progress on the UI thread until the current upload is done
				new Runnable() {

					// The first tick runs at once on the calling thread, then it reposts itself
					// every 100 ms and stops once that uploader is done.
					public void run() {
						if (!snapshotUploaderNew.isDone()) {
							progressBar.setProgress(snapshotUploaderNew.getProgress());
							Application.getUiThreadHandler().postDelayed(this, 100);
						}
					}
				}.run();
			}
		}
	}

	private void bindActionbarLogo() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(com.bezeq.cloud.android.R.string.creating_snapshot_title);
			actionBar.setIcon(R.drawable.actionbar_button_pressed);
		}
	}

	/**
	 * Back is ignored, so the screen is left only through the stop button or a result dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen stops the backup, even when the backup has already finished.
		if (snapshotBackup != null) {
			snapshotBackup.cancel();
		}
		super.onDestroy();
	}

}
