/*
 * Backs up the phone's SMS and MMS messages to the cloud file service as one JSON list, and
 * restores such a list into the SMS provider. backupSMS runs BackupSMSTask on a new thread. The
 * task walks every conversation and builds Sms or Mms objects from the telephony content
 * providers. It writes them to a cache file with Jackson and uploads that file into a hidden
 * backup folder, then uploads the MMS images and videos collected in a static map. restore chains
 * a download of a backup file with RestoreSMSTask, which reads the list back and inserts each
 * message. The Context, the in-progress flag and the pending media map are static, so all
 * instances share them.
 */
package com.torvoza.android.pref.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.upload.UploadProgress;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.EmptyActivity;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.NotificationManager;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableCollection;
import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackupSMS_MMS {

    /**
     * Overwritten by every constructor call, so the last instance created supplies the Context for
     * backupSMS, restore and RestoreSMSTask.
     */
    private static Context context;
    /**
     * Pairs each locally cached MMS image or video with the cloud file created for it.
     * createMmsObjectById fills it during the backup walk and uploadMmsDataFiles drains it; both
     * access it only while synchronized on the map itself.
     */
    private static HashMap<File, OwnerFile> mmsDataUploadFiles = new HashMap<File, OwnerFile>();
    /**
     * Shared by all instances. It is set before a backup task starts and cleared by that task's
     * observer once the task is done, whether it succeeded, failed or was canceled.
     */
    private static boolean IS_BACKUP_IN_PROGRESS = false;
    /**
     * Read buffer length in bytes for InputStreamToByteArray. It changes how many reads are made,
     * not the bytes returned.
     */
    private final static int RAW_DATA_BLOCK_SIZE = 16384;

    public BackupSMS_MMS(Context con) {
        context = con;
    }

    /**
     * Returns at once. The backup runs on a new thread, and its outcome is reported later by a
     * notification, not by this method.
     */
    public void backupSMS() {

        // A second call while a backup runs only shows a toast and starts nothing.
        if (IS_BACKUP_IN_PROGRESS) {
            DialogUtils.showToast(context, R.string.backup_already_in_progress);
        } else {
            IS_BACKUP_IN_PROGRESS = true;
            final CancelableTask backupSMSTask = new BackupSMSTask();
            DialogUtils.showToast(context, R.string.backup_in_progress);

            // The observer may be called on every task update, so it acts only once isDone is
            // true. Dialog and notification work is posted to the UI thread.
            backupSMSTask.addObserver(new Observer<CancelableTask>() {
                @Override
                public void update(CancelableTask args) {
                    if (backupSMSTask.isDone()) {
                        Application.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.dismissProgressDialog();
                                // A canceled backup shows neither the success notification nor the
                                // error notification.
                                if (!backupSMSTask.isCanceled()) {
                                    if (!backupSMSTask.isSuccessful()) {
                                        creatBackupErrorNotification();
                                    } else {
                                        createBackupFinishNotification();
                                    }
                                }

                            }
                        });
                        // Runs on the observer's thread, not inside the posted runnable, so a new
                        // backup may be accepted before the notification of this one appears.
                        IS_BACKUP_IN_PROGRESS = false;
                    }
                }

            });

            // Starts the task on a fresh thread. Everything in BackupSMSTask.runImpl, including
            // the provider queries and uploads, runs there.
            info.fastpace.utils.Thread.runInNewThread(backupSMSTask);

        }


    }

    /**
     * Unlike backupSMS, this method has no in-progress guard, so several restores can run at the
     * same time.
     */
    public void restore(OwnerFile innerFile) {

        // The local copy keeps the cloud file's name. The restore notifications derive their id
        // from that name, so restoring the same backup again replaces the earlier notification.
        final File smsBackupFile = new File(Application.get().getExternalCacheDir(), innerFile.getName());
        final CancelableTask downloadTask = new Downloader(innerFile.getFileUrl(), innerFile.getSize(), smsBackupFile);
        final CancelableTask restoreTask = new RestoreSMSTask(smsBackupFile);


        final CancelableTask finalTask;

        // The download and restore tasks are grouped so that a single observer and a single thread
        // start cover both of them.
        CancelableCollection collection = new CancelableCollection();
        collection.add(downloadTask, 0);
        collection.add(restoreTask, 0);
        finalTask = collection;

        DialogUtils.showToast(context, R.string.restore_in_progress);

        // Add progress dialog observer
        finalTask.addObserver(new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask args) {

                if (finalTask.isDone()) {
                    Application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissProgressDialog();
                            // As with backup, cancelation ends quietly. Otherwise success or
                            // failure of the combined task picks the notification.
                            if (!finalTask.isCanceled()) {
                                if (!finalTask.isSuccessful()) {
                                    createRestoreErrorNotification(smsBackupFile);
                                } else {
                                    createRestoreFinishNotification(smsBackupFile);
                                }
                            }
                        }
                    });
                }
            }
        });

        info.fastpace.utils.Thread.runInNewThread(finalTask);

    }

    /**
     * Looks the folder up by absolute path. Only when the lookup fails with service code 804 is
     * the folder created, and the result of either path is returned.
     */
    public static OwnerFile getSmsBackupFolder() throws IOException, TorvozaException {
        FileService fs = ServiceUtil.getCloudService(SessionProvider.getSession());
        final String BACKUP_DIR = "/.sms_backup";
        OwnerFile smsBackupFolder;

        try {
            smsBackupFolder = fs.getFileByPath(BACKUP_DIR);
        } catch (IOException i) {
            // I/O errors propagate unchanged. Only a TorvozaException with code 804 leads to
            // folder creation.
            throw i;
        } catch (TorvozaException pe) {
            // torvozaException 804 means "file not found"
            // so we then create the dir
            if (pe.getCode() == 804) {
                // The slash is stripped for creation, so "/.sms_backup" becomes the name
                // ".sms_backup". The creation time is the current time in milliseconds.
                smsBackupFolder = fs.createFile("0",
                        null,
                        BACKUP_DIR.replace("/", ""),
                        AbstractFile.TYPE.DIRECTORY,
                        null,
                        null,
                        System.currentTimeMillis());
            } else {
                // Any other service error reaches the caller, which here fails the backup task.
                throw pe;
            }
        }
        return smsBackupFolder;

    }

    /**
     * Follows the same lookup-or-create rule as getSmsBackupFolder, for "/.mmsData_backup", which
     * is created as ".mmsData_backup". It is called once for each MMS that carries media, so each
     * such message costs one path lookup.
     */
    public static OwnerFile getMmsDataBackupFolder() throws IOException, TorvozaException {
        FileService fs = ServiceUtil.getCloudService(SessionProvider.getSession());
        final String BACKUP_DIR = "/.mmsData_backup";
        OwnerFile mmsDataBackupFolder;

        try {
            mmsDataBackupFolder = fs.getFileByPath(BACKUP_DIR);
        } catch (IOException i) {
            throw i;
        } catch (TorvozaException pe) {
            // torvozaException 804 means "file not found"
            // so we then create the dir
            if (pe.getCode() == 804) {
                mmsDataBackupFolder = fs.createFile("0",
                        null,
                        BACKUP_DIR.replace("/", ""),
                        AbstractFile.TYPE.DIRECTORY,
                        null,
                        null,
                        System.currentTimeMillis());
            } else {
                throw pe;
            }
        }
        return mmsDataBackupFolder;

    }

    /**
     * Images always get IMG_ and .jpg, and videos get VID_ and .3gp. A per-process counter follows
     * the time in seconds, so two files stored in the same second get different names.
     */
    private static File storeBinaryData(byte[] rawData, MimeType dataType) throws IOException {
        File outputDir = Application.get().getExternalCacheDir();
        String filePrefix = "IMG_";
        String fileExtension = ".jpg";

        if (dataType.isVideo()) {
            filePrefix = "VID_";
            fileExtension = ".3gp";
        }

        // Whole seconds since the epoch. For example, 5000 ms gives 5, and with counter value 7 an
        // image is named IMG_5_7.jpg.
        long time = System.currentTimeMillis() / 1000;

        File dataFile = new File(outputDir, filePrefix + time + "_" + Application.getNextUniqueMemoryInt() + fileExtension);
        Log.d("file path: " + dataFile);

        // The whole array is written in one call and the stream is closed before the File is
        // returned, so the caller can upload it at once.
        BufferedOutputStream bos = new BufferedOutputStream((new FileOutputStream(dataFile)));
        bos.write(rawData);

        bos.flush();
        bos.close();

        return dataFile;
    }


    private static long genereateUniqueThreadID(String address) {

        Uri uri = Uri.parse("content://mms-sms/threadID");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("recipient", address);
        uri = builder.build();

        // Boxed Long, unboxed on return. Starting at 0 makes 0 the result when no row is found.
        Long threadId = 0l;

        Cursor cursor = Application.get().getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return threadId;
    }

    private static void createBackupFinishNotification() {
        // Every call builds a new notification, and nothing here cancels an earlier one.
        Notification.Builder builder = new Notification.Builder(Application.get());
        builder.setAutoCancel(true);
        builder.setSmallIcon(com.torvoza.android.R.drawable.photos_tab_albums);
        builder.setContentTitle(Application.get().getString(R.string.backup_success, ""));
        Intent intent = new EmptyActivity.Intent(Application.get());
        // A fresh request code on each call keeps this PendingIntent from matching one created
        // earlier for the same activity intent.
        PendingIntent pintent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(pintent);
        Notification notification = builder
                .getNotification();
        // A fresh id makes each backup result a separate notification rather than replacing the
        // previous one.
        NotificationManager.notify(Application.getNextUniqueMemoryInt(), notification);
    }

    /**
     * Built like createBackupFinishNotification, with only the title string and the icon changed.
     */
    private static void creatBackupErrorNotification() {
        Notification.Builder builder = new Notification.Builder(Application.get());
        builder.setAutoCancel(true);
        builder.setSmallIcon(com.torvoza.android.R.drawable.playback_10_idle);
        builder.setContentTitle(Application.get().getString(R.string.backup_error, ""));
        Intent intent = new EmptyActivity.Intent(Application.get());
        PendingIntent pintent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(pintent);
        Notification notification = builder
                .getNotification();
        NotificationManager.notify(Application.getNextUniqueMemoryInt(), notification);
    }

    /**
     * The same name always gives the same id, so a later notification for that name replaces the
     * earlier one. Different names can still share a hash value.
     */
    private static int getNotificationId(File file) {
        return file.getName().hashCode();
    }

    private static void createRestoreFinishNotification(File file) {
        String tickerText = Application.get().getString(R.string.restore_success, "");
        Intent notificationIntent = new EmptyActivity.Intent(Application.get());
        PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the error notification below, this builder does not set auto-cancel.
        Notification notification = new Notification.Builder(Application.get()).setSmallIcon(com.torvoza.android.R.drawable.photos_tab_albums)
                .setTicker(tickerText).setWhen(System.currentTimeMillis())
                .setContentTitle(Application.get().getString(R.string.torvoza_download_successful))
                .setContentText(file.getName()).setContentIntent(contentIntent).build();

        final int notificationId = getNotificationId(file);
        NotificationManager.notify(notificationId, notification);

    }

    private static void createRestoreErrorNotification(File file) {
        String tickerText = Application.get().getString(com.torvoza.android.R.id.sprint, file.getName());
        Intent notificationIntent = new EmptyActivity.Intent(Application.get());
        PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), Application.getNextUniqueMemoryInt(), notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(Application.get()).setSmallIcon(com.torvoza.android.R.drawable.playback_10_idle)
                .setTicker(tickerText).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(Application.get().getString(R.string.torvoza_download_unsuccessful))
                .setContentText(file.getName()).setContentIntent(contentIntent).build();

        final int notificationId = getNotificationId(file);
        NotificationManager.notify(notificationId, notification);
    }


    /**
     * Reads the one SMS row with the given _id; the id comes from the conversation walk in
     * BackupSMSTask. The query result is used without a null or empty check. type is read as an
     * int, while date is kept as the provider's string.
     */
    private static Sms createSmsObjectById(String thread_id, String id) {
        //Get data from sms object:
        ContentResolver cr = Application.get().getContentResolver();

        String[] projection = new String[]{"_id", "address", "type", "date", "body"};
        String where = "_id = " + id;
        Uri uri = Uri.parse("content://sms");

        Cursor cursor = cr.query(uri, projection, where, null, "date");
        cursor.moveToFirst();

        String phone = cursor.getString(cursor.getColumnIndex("address"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        String body = cursor.getString(cursor.getColumnIndex("body"));
        cursor.close();

        Sms smsObj = new Sms();
        smsObj.setThreadId(thread_id);
        smsObj.setId(id);
        smsObj.setAddress(phone);
        smsObj.setType(type);
        smsObj.setTime(date);
        smsObj.setMsg(body);

        return smsObj;
    }

    /**
     * Assembles an MMS from three separate provider queries: text parts, sender address and date.
     * If the message has an image or video part, its bytes are cached locally and a link to a
     * prepared cloud file is added to the text.
     */
    private static Mms createMmsObjectById(String thread_id, String id) throws Exception {
        String mms_body = getMmsText(id);
        String sender = getAddressNumber(id);
        String date = getMmsDate(id); //return the date in millis


        Mms mmsObj = new Mms();
        mmsObj.setThreadId(thread_id);
        mmsObj.setId(id);
        mmsObj.setAddress(sender);
        mmsObj.setTime(date);
        mmsObj.setType(2); // all mms are type = 2

        // getDataType returns the type of the first image or video part, or null when there is
        // none. Such a message is stored with its text only.
        MimeType dataType = getDataType(id);
        if (dataType != null && (dataType.isImage() || dataType.isVideo())) {
            //read raw data and store it on disk
            byte[] rawData = getMmsData(id);
            // readRawData returns null after a read error. The message is then kept with its text,
            // and no file is cached or queued.
            if (rawData == null) {
                Log.e("Could not read MMS media data; the message is backed up without it");
                mmsObj.setMsg(mms_body);
                return mmsObj;
            }
            // At this point only the local copy and an empty cloud entry exist. The public link is
            // made now, but the bytes are uploaded later by uploadMmsDataFiles.
            File dataFile = storeBinaryData(rawData, dataType);
            //create destination file on torvoza
            OwnerFile binaryDataBackupFile = getMmsDataBackupFolder().createFile(dataFile.getName(), AbstractFile.TYPE.REGULAR, System.currentTimeMillis());
            //generate link to the file
            String linkToData = binaryDataBackupFile.generatePublicLink();
            // Worked example: text "hi" and link L give "hi\n\nL". A message with no text part
            // gets the link alone.
            if (mms_body == null) {
                mms_body = linkToData;
            } else {
                mms_body += "\n\n" + linkToData;
            }
            //store the upload file for later
            synchronized (mmsDataUploadFiles) {
                mmsDataUploadFiles.put(dataFile, binaryDataBackupFile);
            }
        }


        mmsObj.setMsg(mms_body);

        return mmsObj;
    }

    /**
     * Returns an empty array when the message has no image or video part, or when the provider
     * gives no stream. It returns null only when readRawData failed on the last such part.
     */
    private static byte[] getMmsData(String m_id) {
        Uri partURI;
        ContentResolver cr = Application.get().getContentResolver();

        byte[] rawData = new byte[0];

        Cursor curPart = cr.query(Uri.parse("content://mms/" + m_id + "/part"), null, null, null, null);
        String type;
        // Every image or video part overwrites rawData, so with several media parts the bytes of
        // the last one are returned.
        while (curPart.moveToNext()) {
            type = curPart.getString(curPart.getColumnIndex("ct"));
            MimeType dataType = new MimeType(type);
            if (dataType.isImage() || dataType.isVideo()) {
                String _id = curPart.getString(curPart.getColumnIndex("_id"));
                partURI = Uri.parse("content://mms/part/" + _id);

                rawData = readRawData(Application.get(), partURI);
            }
        }
        curPart.close();
        return rawData;
    }

    /**
     * Read failures are logged and never thrown. The caller gets null instead.
     */
    private static byte[] readRawData(Context context, Uri uri) {
        // Starts as an empty array, so a provider that returns no stream yields zero bytes instead
        // of null.
        InputStream is = null;
        byte[] ret = new byte[0];
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is != null) {
                ret = InputStreamToByteArray(is);
            }
        } catch (FileNotFoundException e) {
            Log.e("file not found when reading raw MMS data " + e);
            ret = null;
        } catch (IOException i) {
            Log.e("IO exception when reading raw MMS data " + i);
            ret = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Could not close input stream when reading raw MMS data " + e);
                }
            }
        }
        return ret;
    }

    /**
     * Reads to end of stream and keeps all content in memory. For example, 40000 bytes arriving in
     * full reads take three reads of 16384, 16384 and 7232 bytes.
     */
    private static byte[] InputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[RAW_DATA_BLOCK_SIZE];
        int nRead;

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        return buffer.toByteArray();
    }


    /**
     * Runs on the backup's thread and drains the shared static map. Each entry is taken out before
     * one attempt, whether the upload succeeded or threw; the first failure is thrown once every
     * entry was tried, so the backup reports it.
     */
    private static void uploadMmsDataFiles() throws Exception {
        final Map<File, OwnerFile> pending;
        // Copying and clearing under the lock means entries added while this upload runs stay in
        // the map for the next call.
        synchronized (mmsDataUploadFiles) {
            pending = new HashMap<File, OwnerFile>(mmsDataUploadFiles);
            mmsDataUploadFiles.clear();
        }
        Exception failure = null;
        Iterator it = pending.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<File, OwnerFile> pair = (Map.Entry) it.next();
            final File mmsdataToLoad = pair.getKey();
            OwnerFile mmsDataDestination = pair.getValue();

            try {
                final UploadProgress uploadImage = new UploadProgress(mmsDataDestination.getApiURL(),
                        mmsdataToLoad,
                        mmsDataDestination,
                        null, false);

                // The cached file is deleted once the upload task reports done. If creating the
                // upload throws first, the file stays on disk.
                uploadImage.addObserver(new Observer<CancelableTask>() {
                    @Override
                    public void update(CancelableTask args) {
                        if (uploadImage.isDone()) {
                            mmsdataToLoad.delete();
                        }
                    }
                });
                uploadImage.upload();
            } catch (Exception e) {
                Log.e("Error uploading mms data - photos or videos");
                if (failure == null) {
                    failure = e;
                }
            }

            it.remove();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Scans every part of the message for text/plain. A part whose _data column is set keeps its
     * text in a stream, read by getMmsTextIfDataFieldNull; otherwise the inline text column is
     * used. A later text part overwrites an earlier one, and null means no text part.
     */
    private static String getMmsText(String mmsId) throws Exception {
        String body = null;
        String selectionPart = "mid=" + mmsId;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = Application.get().getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cursor.moveToFirst()) {
            do {

                String partId = cursor.getString(cursor.getColumnIndex("_id"));
                String type = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String data = cursor.getString(cursor.getColumnIndex("_data"));
                    if (data != null) {
                        // implementation of this method below
                        body = getMmsTextIfDataFieldNull(partId);
                    } else {
                        body = cursor.getString(cursor.getColumnIndex("text"));
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return body;
    }

    /**
     * Joins the part's lines without separators, so "a\nb" becomes "ab". It returns "" when the
     * provider gives no stream.
     */
    private static String getMmsTextIfDataFieldNull(String id) throws Exception {
        String body = null;

        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;

        // Load text from the MMS part
        StringBuilder sb = new StringBuilder();

        try {
            is = Application.get().getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {
            // The cause is dropped. The generic Exception propagates through createMmsObjectById
            // and fails the whole backup.
            throw new Exception("Could not read text part of MMS");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }

            }
        }

        body = sb.toString();
        return body;
    }

    /**
     * Reads the message's address rows, skipping the placeholder "insert-address-token". A value
     * that parses as a number once dashes are removed is taken, for example "555-0100" as 5550100.
     * Any other non-null value is taken only if no address was set before.
     */
    private static String getAddressNumber(String id) {
        String selectionAdd = new String("msg_id=" + id);
        String uriStr = MessageFormat.format("content://mms/{0}/addr", id);
        Uri uriAddress = Uri.parse(uriStr);
        Cursor cAdd = Application.get().getContentResolver().query(uriAddress, null,
                selectionAdd, null, null);
        String name = null;
        if (cAdd.moveToFirst()) {
            do {
                String number = cAdd.getString(cAdd.getColumnIndex("address"));
                // Inside a do-while, continue jumps to moveToNext, so a placeholder row moves on
                // to the following row.
                if ("insert-address-token".equals(number))
                    continue;
                if (number != null) {
                    try {
                        Long.parseLong(number.replace("-", ""));
                        name = number;
                    } catch (NumberFormatException nfe) {
                        if (name == null) {
                            name = number;
                        }
                    }
                }
                // Moving to the last row makes the next moveToNext return false. Only the first
                // row that is not the placeholder is examined.
                cAdd.moveToLast();
            } while (cAdd.moveToNext());
        }
        if (cAdd != null) {
            cAdd.close();
        }
        return name;
    }

    /**
     * The mms table stores seconds, while SMS dates here are milliseconds. Multiplying by 1000
     * aligns them, so 5 becomes "5000".
     */
    private static String getMmsDate(String id) {
        Uri uri = Uri.parse("content://mms");
        String[] projection = new String[]{"_id", "date"};
        String where = "_id = " + id;

        Cursor cursor = Application.get().getContentResolver().query(uri, projection, where, null, null);
        cursor.moveToFirst();

        // convert the result in date string
        long dateInMillis = cursor.getLong(cursor.getColumnIndex("date")) * 1000l;
        cursor.close();

        return Long.toString(dateInMillis);
    }

    /**
     * Returns the MimeType of the first part whose content type is an image or video, or null. The
     * cursor is closed on both return paths.
     */
    private static MimeType getDataType(String id) {
        MimeType type = null;
        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cPart = Application.get().getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cPart.moveToFirst()) {
            do {
                String type1 = cPart.getString(cPart.getColumnIndex("ct"));
                MimeType dataType = new MimeType(type1);
                if (dataType.isImage() || dataType.isVideo()) {
                    cPart.close();
                    return dataType;
                }
            } while (cPart.moveToNext());
        }
        cPart.close();
        return type;
    }

    /**
     * Jackson writes it through the public getters as the properties threadId, id, address, msg,
     * time and type. On restore it is rebuilt through the no-arg constructor and the setters.
     */
    public static class Sms {
        private String _thread_id;
        private String _id;
        private String _address;
        private String _msg;
        private String _time;
        private int _type;


        public String getThreadId() {
            return _thread_id;
        }

        public String getId() {
            return _id;
        }

        public String getAddress() {
            return _address;
        }

        public String getMsg() {
            return _msg;
        }

        public String getTime() {
            return _time;
        }

        public int getType() {
            return _type;
        }

        public void setThreadId(String thread_id) {
            _thread_id = thread_id;
        }

        public void setId(String id) {
            _id = id;
        }

        public void setAddress(String address) {
            _address = address;
        }

        public void setMsg(String msg) {
            _msg = msg;
        }

        public void setTime(String time) {
            _time = time;
        }

        public void setType(int type) {
            _type = type;
        }

        private Sms() {
        }

        private Sms(String thread_id, String id, String address, String msg, String time, int type, String typeOfMsg) {
            _thread_id = thread_id;
            _id = id;
            _address = address;
            _msg = msg;
            _time = time;
            _type = type;
        }

    }

    /**
     * Adds no fields, so the JSON carries no marker of the subclass. RestoreSMSTask reads the list
     * as List<Sms>, and MMS entries differ only by type 2 and their text.
     */
    public static class Mms extends Sms {
        public Mms() {
            super();
        }
    }

    /**
     * Returns true whenever the conversations query does not throw, even when it returns a null
     * cursor.
     */
    public static boolean isMessagingBackupSupported() {
        boolean ret = false;
        try {
            Cursor cursor = Application.get().getContentResolver().
                    query(Uri.parse("content://mms-sms/conversations/"),
                            new String[]{"*"}, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
            ret = true;
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Runs on the thread started by backupSMS. Any exception thrown here marks the task
     * unsuccessful, which leads to the backup error notification.
     */
    private static class BackupSMSTask extends CancelableTask {


        @Override
        protected void runImpl() throws Exception {


            ContentResolver cr = Application.get().getContentResolver();
            Cursor cursor_threads = null;

            List<Sms> messagesList = new ArrayList<Sms>();
            long msgCounter = 0;
            String[] projection = new String[]{"*"};
            Uri uri = Uri.parse("content://mms-sms/conversations/");
            String sortOrder = "normalized_date";
            // Conversations come in normalized_date order, and the messages of each conversation
            // come newest first. The written list keeps messages grouped by thread, which
            // RestoreSMSTask relies on.
            Cursor cursor = cr.query(uri, projection, null, null, sortOrder);

            if (cursor == null) {
                throw new Exception("Error reading sms-mms conversations");
            } else {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String thread_id = cursor.getString(cursor.getColumnIndex("thread_id"));
                            Uri uri_thread = Uri.parse("content://mms-sms/conversations/" + thread_id);
                            String[] projection_thread = new String[]{"_id", "ct_t", "date"};
                            //Get the messages of this conversation
                            cursor_threads = cr.query(uri_thread, projection_thread, null, null, "date DESC");

                            // A conversation that cannot be read aborts the whole backup instead
                            // of being skipped.
                            if (cursor_threads == null) {
                                throw new Exception("Error reading conversation thread with id = " + thread_id);
                            } else {
                                try {
                                    if (cursor_threads.moveToFirst()) {
                                        do {
                                            String id = cursor_threads.getString(cursor_threads.getColumnIndex("_id"));
                                            String ct_type = cursor_threads.getString(cursor_threads.getColumnIndex("ct_t"));

                                            // Only these two multipart content types are treated
                                            // as MMS. Every other row, including a null ct_t, is
                                            // read through the SMS table.
                                            if ("application/vnd.wap.multipart.related".equalsIgnoreCase(ct_type)
                                                    || "application/vnd.wap.multipart.mixed".equalsIgnoreCase(ct_type)) {
                                                Mms mmsObj = createMmsObjectById(thread_id, id);
                                                messagesList.add(mmsObj);
                                            } else {
                                                //type is sms
                                                Sms smsObj = createSmsObjectById(thread_id, id);
                                                messagesList.add(smsObj);
                                            }

                                            // Counts every message added to the list and ends up
                                            // in the backup file name.
                                            msgCounter++;
                                        }
                                        while (cursor_threads.moveToNext());
                                    }
                                } finally {
                                    cursor_threads.close();
                                }
                            }
                        }
                        while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor_threads != null) {
                        cursor_threads.close();
                    }
                    cursor.close();
                }
            }


            // Cancelation is checked only after the full walk. A canceled task writes and uploads
            // nothing, but media already cached stays in the map.
            if (!isCanceled()) {

                //write back up file on disk and then upload it
                File outputDir = Application.get().getExternalCacheDir();
                // For example, 5000 ms and 12 messages give smsBackup5_12.txt in the external
                // cache dir.
                String filePrefix = "smsBackup" + System.currentTimeMillis() / 1000;
                File outputFile = new File(outputDir, filePrefix + "_" + msgCounter + ".txt");

                Log.d("file path: " + outputFile);

                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(outputFile, messagesList);
                // upload to torvoza:
                OwnerFile smsBackupFile = getSmsBackupFolder().createFile(outputFile.getName(), AbstractFile.TYPE.REGULAR, System.currentTimeMillis());
                // The cloud entry is created first and then filled by UploadProgress. Afterwards
                // uploadMmsDataFiles sends the queued media, and a failure there also fails the
                // backup.
                new UploadProgress(smsBackupFile.getApiURL(),
                        outputFile,
                        smsBackupFile,
                        null, false).upload();

                // upload mms related data (pictures, videos) to torvoza
                uploadMmsDataFiles();

                //TODO: delete file from disk
            }
        }
    }

    /**
     * Each message is inserted into the SMS table, MMS entries included, with a thread id looked
     * up again from its address.
     */
    private static class RestoreSMSTask extends CancelableTask {

        private File smsBackupFile;

        public RestoreSMSTask(File smsBackupFile) {
            this.smsBackupFile = smsBackupFile;
        }

        @Override
        protected void runImpl() throws Exception {

            ContentValues values = new ContentValues();

            ObjectMapper mapper = new ObjectMapper();
            List<Sms> smsList = mapper.readValue(smsBackupFile, new TypeReference<List<Sms>>() {
            });

            ContentResolver cr = context.getContentResolver();

            // -1 is used as "no thread seen yet", so the first message always triggers a lookup.
            long lastKnownThreadUniqueId = -1;
            long threadId = 0;

            for (Sms sms : smsList) {

                long currentThreadId = Long.parseLong(sms.getThreadId());

                // A thread lookup is made only when the thread id changes from the previous
                // message, using that message's address. Backed-up ids 3, 3, 5 give two lookups.
                if (currentThreadId != lastKnownThreadUniqueId) {
                    lastKnownThreadUniqueId = currentThreadId;
                    threadId = genereateUniqueThreadID(sms.getAddress());
                }

                values.put("thread_id", Long.toString(threadId));
                // The original _id is not restored. A per-process counter value is used instead.
                values.put("_id", Application.getNextUniqueMemoryInt());
                values.put("address", sms.getAddress());
                values.put("type", sms.getType());
                values.put("date", sms.getTime());
                values.put("body", sms.getMsg());

                cr.insert(Uri.parse("content://sms"), values);

            }

            // remove the conversation with thread id -1
            cr.delete(Uri.parse("content://sms/conversations/-1"), null, null);
        }
    }

}
