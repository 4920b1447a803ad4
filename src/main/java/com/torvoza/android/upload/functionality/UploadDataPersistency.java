/*
 * Loads the upload queues and histories from the database into collections the caller supplies,
 * and saves the current ones from UploadService at most once per ten seconds. A save requested
 * sooner is turned into one tagged message on the service's background handler for when the
 * interval ends, so repeated requests collapse into a single delayed save.
 */
package com.torvoza.android.upload.functionality;

import android.os.Message;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.upload.UploadData;

import java.io.File;
import java.util.List;
import java.util.Set;

class UploadDataPersistency {

    /**
     * We don't save more than 1 a time in this interval
     */
    private static final long SAVE_DELAY_INTERVAL = 10000;

    /**
     * Identity token that tags the pending save message so hasMessages can find it.
     */
    private static final Object SAVE_MESSAGE_OBJECT = new Object();

    /**
     * Time in ms of the last real save; starting at 0 makes the first call save at once.
     */
    private static long lastSaveTime=0;


    /**
     * Adds to whatever the given collections already hold; nothing is cleared first.
     */
    static void load(List<UploadData> manuals, List<AbstractFile> manualsHistory, List<File> manualsSourcesHistory, List<UploadData> backups, Set<UploadData> backupsHistory) {
        manuals.addAll(DbHelper.loadManuals());
        manualsHistory.addAll(DbHelper.loadManualsHistory());
        manualsSourcesHistory.addAll(DbHelper.loadManualsSourceHistory());
        backups.addAll(DbHelper.loadBackups());
        backupsHistory.addAll(DbHelper.loadBackupsHistory());

    }

    static void save() {

        long now = System.currentTimeMillis();

            // E.g. last save at 100000 and now 104000 give 6000 ms remaining, so the save is
            // posted 6000 ms later; when it runs, the remaining time is at most 0 and it writes.
            long timeRemaining = (lastSaveTime + SAVE_DELAY_INTERVAL) - now;
            if (timeRemaining <= 0) {
                lastSaveTime = now;
                DbHelper.saveManuals(UploadService.get().getManuals().getDecorated());
                DbHelper.saveManualsHistory(UploadService.get().getManualsHistory().getDecorated());
                DbHelper.saveManualsSourcesHistory(UploadService.get().getManualsSourceHistory());
                DbHelper.saveBackups(UploadService.get().getBackups().getDecorated());
                DbHelper.saveBackupsHistory(UploadService.get().getBackupsHistory());
            } else {
                // At most one delayed save is pending; later requests in the window rely on it,
                // and it reads the current state from UploadService when it runs.
                if (!UploadService.get().backgroundHandler.hasMessages(0, SAVE_MESSAGE_OBJECT)) {

                    // A message with a callback makes the handler run the Runnable, which calls
                    // save again on the background handler's thread.
                    Message message = Message.obtain(UploadService.get().backgroundHandler, new Runnable() {
                        @Override
                        public void run() {
                            save();
                        }
                    });
                    message.what = 0;
                    message.obj = SAVE_MESSAGE_OBJECT;
                    UploadService.get().backgroundHandler.sendMessageDelayed(message, timeRemaining);
                }
            }

    }


}
