/*
 * Drives the app's upload notifications from the state of the upload service: an ongoing progress
 * notification while a manual (non-backup) upload runs, and a single one-time slot used for
 * pending, completed, storage-full and destination-unavailable messages. After init(), each change
 * in the upload service triggers updateNotification(), which refreshes the ongoing notification
 * first and then the one-time one. Static counters and a flag kept between calls, plus values
 * saved in preferences, decide when something has actually changed. These keep the same message
 * from being posted again on every update.
 */
package com.torvoza.android.upload.functionality;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.EmptyActivity;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.UploadDataBackup;
import com.torvoza.android.upload.ui.UploadsActivity;
import com.torvoza.android.util.NotificationManager;

import info.fastpace.utils.Observer;

import java.util.concurrent.TimeUnit;

public class UploadNotificationService {

    /**
     * Id of the progress notification; it is cancelled whenever no manual upload is running or
     * storage or destination problems are reported.
     */
    private static final int NOTIFICATION_ID_ONGOING = Application
            .getNextUniqueMemoryInt();

    /**
     * Every one-time message is posted under this single id, so a new one replaces whichever
     * pending, completed, storage-full or destination message is showing.
     */
    private static final int NOTIFICATION_ID_ONETIME_MANUAL = Application
            .getNextUniqueMemoryInt();

    /**
     * Builder reused across progress updates; null means no progress notification is active, which
     * resetOnetimeManual checks before showing a pending message.
     */
    private static Notification.Builder ongoingNotification = null;

    /**
     * Set while a manual upload has run and its completion has not yet been reported.
     */
    private static boolean uploadStarted = false;

    /**
     * Queue size when the pending message was last shown; a larger queue triggers it again, e.g. 2
     * recorded and 3 queued re-posts it and records 3.
     */
    private static int uploadsCount = 0;

    /**
     * History size baseline: completion is announced only once the history has grown beyond it.
     */
    private static int uploadsHistoryCount = 0;

    /**
     * Request time loaded from preferences when the class loads; the storage and destination
     * methods compare it with the current value to detect a new upload request.
     */
    private static long LAST_UPLOAD_REQUEST_TIME = PrivatePreferences.get()
            .getLastUploadRequestTime();

    /**
     * Seeds both counters from the current queue and history before observing, so items already
     * there are not mistaken for new ones; each call adds another observer.
     */
    public static void init() {
        uploadsCount = UploadService.get().getManuals().size();
        uploadsHistoryCount = UploadService.get().getManualsHistory().size();
        UploadService.get().addObserver(new Observer<Void>() {
            @Override
            public void update(Void notifyData) {
                updateNotification();
            }
        });
    }

    /**
     * Without a session both notifications are cancelled. Otherwise resetOngoing runs first,
     * because it nulls ongoingNotification when nothing is running, and resetOnetimeManual reads
     * that field.
     */
    private static void updateNotification() {
        if (SessionProvider.getSession() == null) {
            NotificationManager.cancel(NOTIFICATION_ID_ONETIME_MANUAL);
            NotificationManager.cancel(NOTIFICATION_ID_ONGOING);
        } else {
            resetOngoing();
            resetOnetimeManual();
        }
    }

    private static void resetOnetimeManual() {
        final Uploader uploader = UploadService.get().getRunning();
        // Backup uploads are excluded, so they never affect these notifications.
        if (uploader != null && !(uploader.getData() instanceof UploadDataBackup)) {
            uploadStarted = true;
            // Rebaselining the history here means the finished upload's later history entry is
            // what counts as growth.
            uploadsHistoryCount = UploadService.get().getManualsHistory()
                    .size();
            NotificationManager
                    .cancel(NOTIFICATION_ID_ONETIME_MANUAL);
            // Clearing the flag lets the pending message be shown again once this run ends with
            // items still queued.
            PrivatePreferences.get().setPendingManualsNotified(false);
        } else {
            if (UploadService.get().getManuals().isEmpty() && uploadStarted) {
                // Example: history is 3 when the run starts and 4 after it ends; 4 > 3 reports
                // completion and makes 4 the new baseline.
                if (UploadService.get().getManualsHistory().size() > uploadsHistoryCount) {
                    uploadStarted = false;
                    uploadsHistoryCount = UploadService.get().getManualsHistory()
                            .size();
                    PrivatePreferences.get().setPendingManualsNotified(false);
                    showUploadsCompleteNotification();
                }
            }
            // The pending message is only for a queue that is waiting, not one whose upload is
            // currently shown as in progress.
            if (!UploadService.get().getManuals().isEmpty()
                    && ongoingNotification == null) {
                // The saved flag keeps a pending message from being re-posted on every update,
                // including after the app restarts, unless the queue has grown.
                if (PrivatePreferences.get().isPendingManualsNotified() == false
                        || UploadService.get().getManuals().size() > uploadsCount) {
                    uploadsCount = UploadService.get().getManuals().size();
                    PrivatePreferences.get().setPendingManualsNotified(true);
                    showPendingManualsNotification();
                }
            }
        }
    }

    private static void resetOngoing() {
        final Uploader uploader = UploadService.get().getRunning();
        if (uploader != null && !(uploader.getData() instanceof UploadDataBackup)) {
            showOngoingNotification();
        } else {
            NotificationManager
                    .cancel(NOTIFICATION_ID_ONGOING);

            ongoingNotification = null;
        }

    }

    private static void showPendingManualsNotification() {
        // When storage is full or the destination is unavailable, the pending message is skipped;
        // those states have their own messages.
        if (!UploadService.isStorageFull()
                && !UploadService.isDestinationNotAvailable()) {
            // Safe to index because the caller only gets here with a non-empty queue; the text is
            // the reason the first queued item is waiting.
            UploadData firstPending = UploadService.get().getManuals().get(0);
            UploadService.RunInfo info = UploadService.getRunInfo(firstPending);
            Notification.Builder pendingNotification = new Notification.Builder(
                    Application.get());
            pendingNotification.setAutoCancel(true);
            pendingNotification.setSmallIcon(R.drawable.repeat_on);
            pendingNotification.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.upload_pending));
            pendingNotification.setContentText(info.getReasonString());

            UploadsActivity.Intent intent =
                    new UploadsActivity.Intent(Application.get());
            // A fresh request code per PendingIntent keeps each one distinct instead of matching
            // an earlier one with the same intent.
            PendingIntent contentIntent = PendingIntent.getActivity(Application.get(),
                    Application.getNextUniqueMemoryInt(),
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK);

            pendingNotification.setContentIntent(contentIntent);

            Notification notification = pendingNotification.getNotification();
            NotificationManager
                    .notify(NOTIFICATION_ID_ONETIME_MANUAL, notification);
        }
    }

    public static void showStorageFullNotification() {
        // Removes the progress notification, since uploading has stopped for lack of space.
        NotificationManager.cancel(NOTIFICATION_ID_ONGOING);
        long currentLastRequestTime = PrivatePreferences.get()
                .getLastUploadRequestTime();
        // Throttle: the message is posted only if a new upload request was made since the last
        // one, or at least a day has passed; e.g. shown at 09:00 with no new request, a call at
        // 20:00 (11 hours later) does nothing.
        if(currentLastRequestTime != LAST_UPLOAD_REQUEST_TIME || (System.currentTimeMillis() - PrivatePreferences.get()
                .getLastStorageFullNotificationTime()) >= TimeUnit.DAYS.toMillis(1)){
            LAST_UPLOAD_REQUEST_TIME = currentLastRequestTime;
            PrivatePreferences.get().markLastStorageFullNotificationTime();
            Notification.Builder uploadFullStorageNotification = new Notification.Builder(
                    Application.get());
            uploadFullStorageNotification.setAutoCancel(true);
            uploadFullStorageNotification.setSmallIcon(R.drawable.repeat_on);
            // An empty manual queue means the waiting work is backup, so the title says so.
            if (UploadService.get().getManuals().isEmpty()) {
                uploadFullStorageNotification.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.backup_pending));
            } else {
                uploadFullStorageNotification.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.upload_pending));
            }
            uploadFullStorageNotification.setContentText(Application.get().getText(com.bezeq.cloud.android.R.string.storage_is_full_click_to_upgrade));

            Intent emptyActivityIntent = new EmptyActivity.Intent(Application.get());
            // Users offered an unlimited plan are taken to the upgrade screen; others get the
            // empty activity.
            if (SessionProvider.getSession().getUser().isToOfferUnlimited()) {
               emptyActivityIntent = new UpgradeActivity.Intent(Application.get());
            }

            PendingIntent contentIntent = PendingIntent.getActivity(Application.get(),
                    Application.getNextUniqueMemoryInt(),
                    emptyActivityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            uploadFullStorageNotification.setContentIntent(contentIntent);

            Notification notification = uploadFullStorageNotification.getNotification();
            NotificationManager
                    .notify(NOTIFICATION_ID_ONETIME_MANUAL, notification);
        }
    }

    public static void showDestinationNotAvailableNotification() {
        // Shares the storage-full timestamp, so within a day one of these two messages suppresses
        // the other unless a new upload request arrives.
        NotificationManager.cancel(NOTIFICATION_ID_ONGOING);
        long currentLastRequestTime = PrivatePreferences.get()
                .getLastUploadRequestTime();
        if(currentLastRequestTime != LAST_UPLOAD_REQUEST_TIME || (System.currentTimeMillis() - PrivatePreferences.get()
                .getLastStorageFullNotificationTime()) >= TimeUnit.DAYS.toMillis(1)){
            LAST_UPLOAD_REQUEST_TIME = currentLastRequestTime;
            PrivatePreferences.get().markLastStorageFullNotificationTime();
            Notification.Builder destinationNotAvailable = new Notification.Builder(
                    Application.get());
            destinationNotAvailable.setAutoCancel(true);
            destinationNotAvailable.setSmallIcon(R.drawable.repeat_on);
            if (UploadService.get().getManuals().isEmpty()) {
                destinationNotAvailable.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.backup_pending));
            } else {
                destinationNotAvailable.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.upload_pending));
            }
            destinationNotAvailable.setContentText(Application.get().getText(com.bezeq.cloud.android.R.string.destination_not_available));

            EmptyActivity.Intent emptyActivityIntent = new EmptyActivity.Intent(Application.get());
            PendingIntent contentIntent = PendingIntent.getActivity(Application.get(),
                    Application.getNextUniqueMemoryInt(),
                    emptyActivityIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
            destinationNotAvailable.setContentIntent(contentIntent);

            Notification notification = destinationNotAvailable.getNotification();
            NotificationManager
                    .notify(NOTIFICATION_ID_ONETIME_MANUAL, notification);
        }
    }

    /**
     * Reached only from resetOnetimeManual once the queue is empty and the history has grown.
     */
    private static void showUploadsCompleteNotification() {

        Notification.Builder complete = new Notification.Builder(
                Application.get());
        complete.setAutoCancel(true);
        complete.setSmallIcon(R.drawable.repeat_on);
        complete.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.upload_completed));
        complete.setContentText(Application.get().getText(com.bezeq.cloud.android.R.string.click_to_view));

        UploadsActivity.Intent intent = new UploadsActivity.Intent(
                Application.get(), false);
        PendingIntent contentIntent = PendingIntent.getActivity(Application.get(),
                Application.getNextUniqueMemoryInt(),
                intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        complete.setContentIntent(contentIntent);

        Notification notification = complete.getNotification();
        NotificationManager
                .notify(NOTIFICATION_ID_ONETIME_MANUAL, notification);
    }

    private static void showOngoingNotification() {

        // The builder is created once and marked ongoing so the user cannot dismiss it; later
        // calls only change its texts and target.
        if (ongoingNotification == null) {
            ongoingNotification = new Notification.Builder(Application.get());
            ongoingNotification.setSmallIcon(R.drawable.repeat_on);
            ongoingNotification.setOngoing(true);
        }

        // With an empty queue nothing is posted, and any notification already showing keeps its
        // last text.
        if (!UploadService.get().getManuals().isEmpty()) {
            UploadData current = UploadService.get().getManuals().get(0);
            UploadsActivity.Intent intent = new UploadsActivity.Intent(
                    Application.get());
            PendingIntent contentIntent = PendingIntent.getActivity(Application.get(),
                    Application.getNextUniqueMemoryInt(),
                    intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            ongoingNotification.setContentIntent(contentIntent);
            // The title names the first queued file and the text gives the number of items still
            // queued.
            ongoingNotification.setContentTitle(Application.get().getString(com.bezeq.cloud.android.R.string.uploading, current.getSrc().getName()));
            ongoingNotification.setContentText(Application.get().getString(com.bezeq.cloud.android.R.string.remaining, UploadService.get().getManuals().size()));
            Notification notification = ongoingNotification.getNotification();
            NotificationManager.notify(NOTIFICATION_ID_ONGOING, notification);

        }
    }
}
