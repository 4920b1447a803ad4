/*
 * Runs file downloads in the background and reports them in the status bar. download picks a
 * target file, registers a Downloader in a static map keyed by that file, and starts it on a new
 * thread. A task repeating on the UI thread polls its progress and then swaps the ongoing progress
 * notification for a finish or error notification. The shared map blocks a second download of the
 * same file, is what cancel and destroyService look up, and decides when the keep-alive service is
 * torn down.
 */
package com.torvoza.android.download.functionality;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.fenvilix.torvoza.api.entity.DownloadFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.Application;
import com.torvoza.android.CustomParams;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.EmptyActivity;
import com.torvoza.android.download.ui.DownloadCancelDialog;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.KeepAliveService;
import com.torvoza.android.util.NotificationManager;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService {

    /**
     * Active downloads keyed by target file. An entry lives from download until the observer, the
     * poller or cancel removes it, so removals come from several places.
     */
    static private ConcurrentHashMap<File, Downloader> downloads = new ConcurrentHashMap<File, Downloader>();

    /**
     * The entry is removed before cancel() is called, so it leaves the map whatever cancel() does.
     * A toast is shown when no download is registered for the file, or when the downloader still
     * reports not canceled afterwards.
     */
    static public void cancel(File file) {
        final Downloader downloader = downloads.remove(file);
		if (downloader == null) {
            DialogUtils.showToast(Application.get(), R.id.sprint_button);
            return;
        }
        downloader.cancel();
        if (!downloader.isCanceled())
            DialogUtils.showToast(Application.get(), R.id.sprint_button);
    }

    /**
     * Returns null when external storage is not mounted, and download turns that into a toast. By
     * default the file goes in the public Downloads directory. When CustomParams enables
     * distribution, the MIME type guessed from the name moves audio to Music, images to Pictures
     * and video to Movies; any other type stays in Downloads.
     */
    static private File getFile(String name) {
        if (!DeviceUtils.isExternalStorageMounted())
            return null;

        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (CustomParams.isDOWNLOAD_DISTRIB()) {
        	MimeType mimeType = MimeType.getMimeTypeFromFilename(name);
        	if (mimeType.isAudio())
        		file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        	else if (mimeType.isImage())
        		file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        	else if (mimeType.isVideo())
        		file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        file.mkdirs();
        return new File(file, name);
    }

    /**
     * The id is the hash of the file name, so the progress, finish and error notifications of one
     * download replace one another. Two files with the same name share an id.
     */
    static private int getNotificationId(File key) {
        return key.getName().hashCode();
    }

    /**
     * Creates a new thread and starts downloading the file. Only one download
     * of the same file is allowed.
     */
    static public void download(Entity entity) {

        final DownloadFeature downloadFeature = DownloadFeature.Util.validateSupport(entity);
        final File file = getFile(downloadFeature.getDownloadName());
        if (file == null) {
            DialogUtils.showToast(Application.get(), R.id.google_play);
            return;
        }
        // The key is the resolved File, so two entities with the same download name, and with
        // distribution on the same MIME family, collide here and only a toast is shown.
        if (downloads.containsKey(file)) {
            DialogUtils.showToast(Application.get(), R.id.textView1);
            return;
        }

        final Downloader downloader = new Downloader(downloadFeature.getUrl(), downloadFeature.getSize(), file);
        downloads.put(file, downloader);
        // remove(file, downloader) drops the entry only if it still maps to this downloader, so a
        // newer download of the same file is not evicted. When the map becomes empty the
        // keep-alive service is destroyed, and a successful file is passed to the media scanner.
        downloader.addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask task) {
                if (task.isDone())
                    downloads.remove(file, downloader);
                if (task.isDone() && downloads.isEmpty())
                    KeepAliveService.destroyService(DownloadService.class);
                if (task.isSuccessful())
                    MediaScannerConnection.scanFile(Application.get(), new String[] { file.getPath() }, null, null);
            }
        });

        KeepAliveService.ping(DownloadService.class);
        final Notification.Builder notificationBuilder = createProgressNotification(file);

        // lastProgress starts at -1, so the first poll always posts, even at 0%. Later polls post
        // only when progress rises: polls reading 0, 0, 12 post twice. When done, the task drops
        // the entry and chooses the end state. A cancel clears the notification, an error posts
        // the error notification, and a success posts 100% and then the finish notification under
        // the same id.
        final Runnable progressNotificationTask = new Runnable() {
            int lastProgress = -1;

            public void run() {
                if (downloader.isDone()) {
                    downloads.remove(file, downloader);
                    if (downloader.isCanceled())
                        NotificationManager.cancel(getNotificationId(file));
                    else if (downloader.getError() != null)
                    	createErrorNotification(file);
                    else if (downloader.isSuccessful()) {
                        notifyProgress(file, 100, notificationBuilder);
                        createFinishNotification(file);
                    }
                } else {
                    final int currentProgress = downloader.getProgress();
                    if (currentProgress > lastProgress) {
                        lastProgress = currentProgress;
                        notifyProgress(file, currentProgress, notificationBuilder);
                    }
                    // Rescheduling happens only on the not-done branch, so the loop stops by
                    // itself after the final notification.
                    Application.getUiThreadHandler().postDelayed(this, 700);
                }
            }
        };
        // The first run is synchronous on the caller's thread, before the download thread exists,
        // so the progress notification appears at once.
        progressNotificationTask.run();

        new Thread(downloader).start();
    }

    /**
     * Tapping opens DownloadCancelDialog for this file. A fresh request code with
     * FLAG_CANCEL_CURRENT keeps each download's PendingIntent distinct.
     */
    private static Notification.Builder createProgressNotification(File file) {
        final Notification.Builder notificationBuilder = new Notification.Builder(Application.get());
        notificationBuilder.setSmallIcon(R.drawable.repeat_on);
        notificationBuilder.setTicker(Application.get().getString(R.id.imageView, file.getName()));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        final Intent intent = new DownloadCancelDialog.Intent(Application.get(), file);
        final PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(),
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setContentTitle(Application.get().getText(com.bezeq.cloud.android.R.string.download_progress));
        notificationBuilder.setContentText(file.getName());
        return notificationBuilder;
    }

    private static void notifyProgress(File file, int currentProgress, Notification.Builder notificationBuilder) {
        // A value of 0 gives an indeterminate bar and 40 gives a 40/100 bar. The same builder is
        // reused, so only the progress changes.
        notificationBuilder.setProgress(100, currentProgress, currentProgress == 0);
        final int notificationId = getNotificationId(file);
        final Notification notify = notificationBuilder.getNotification();
        NotificationManager.notify(notificationId, notify);
    }

    /**
     * Uses the shared id, so this non-ongoing notification replaces the progress one. Tapping it
     * sends ACTION_VIEW with the MIME type guessed from the name.
     */
    private static void createFinishNotification(File file) {
        final String ticker = Application.get().getString(R.id.screen_wait, file.getName());

        final Notification notification = new Notification(R.drawable.photos_tab_albums, ticker, System.currentTimeMillis());

        /* Open the downloaded file in a viewer */
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        final MimeType mimeType = MimeType.getMimeTypeFromFilename(file.getName());
        intent.setDataAndType(Uri.fromFile(file), mimeType.getMimetype());
        /* In case viewer is not installed, allow any program to find it */
        final List<ResolveInfo> resolvers = Application.get().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvers.isEmpty())
            intent.setDataAndType(Uri.fromFile(file), "*/*");

        final PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(Application.get(), Application.get().getString(com.bezeq.cloud.android.R.string.torvoza_download_successful), file.getName(),
                contentIntent);

        final int notificationId = getNotificationId(file);
        NotificationManager.notify(notificationId, notification);
    }
    
    /*
     * Create a failure notification that is dismissed when clicked
     */
    private static void createErrorNotification(File file) {
        final String ticker = Application.get().getString(R.id.sprint, file.getName());

        final Notification notification = new Notification(R.drawable.playback_10_idle, ticker, System.currentTimeMillis());

        final Intent intent = new EmptyActivity.Intent(Application.get());

        final PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), intent, 
        		PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_AUTO_CANCEL removes the notification on tap. The tap goes to EmptyActivity rather
        // than to the file.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(Application.get(), Application.get().getString(com.bezeq.cloud.android.R.string.torvoza_download_unsuccessful), file.getName(),
                contentIntent);

        final int notificationId = getNotificationId(file);
        NotificationManager.notify(notificationId, notification);
    }

    /**
     * Cancels every registered download. cancel removes entries during this loop, which
     * ConcurrentHashMap's weakly consistent key-set iterator allows without a
     * ConcurrentModificationException.
     */
    static public void destroyService() {
        Set<File> filesSet = downloads.keySet();
		for (File file : filesSet) {
			cancel(file);
        }
    }
}
