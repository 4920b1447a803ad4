/*
 * Exports every device contact as vCards into one local file, uploads it to a hidden cloud folder,
 * and restores by downloading such a file and opening it for viewing. BackupNowTask does the
 * export and upload. tryBackup runs it automatically on a worker thread and reposts itself on the
 * UI handler, with IS_RUNNING letting only one run proceed at once. backupNow runs it on demand
 * behind a progress dialog. restore chains a download with an optional wipe of all contacts and
 * reports through the same dialog-and-observer pattern.
 */
package com.torvoza.android.pref.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;
import com.torvoza.android.upload.functionality.UploaderNew;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Downloader;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableCollection;
import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BackupContacts {
    private static final String FOLDER_NAME = ".mobile_backup";
	public static class ChargingOnReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// lets try to upload right away
			PrivatePreferences.get().setBackupAttemptPerformedUponCharge(false);
			tryBackup();
		}
	}

	private Context context;
	public BackupContacts(Context context) {
		this.context = context;
	}

    /**
     * Downloads the backup into the external cache directory under the cloud file's name, and when
     * replace is true also deletes every device contact. On success it hands the local file to
     * whatever activity views text/x-vcard, which performs the actual import. A failure shows a
     * toast, and a cancel shows nothing.
     */
    public void restore(final OwnerFile innerFile, boolean replace) {
        final File vcfFile = new File(Application.get().getExternalCacheDir(),innerFile.getName());
        CancelableTask preRetoreTasks = new Downloader(innerFile.getFileUrl(), innerFile.getSize(), vcfFile);
        if( replace ){
            // Grouping the download and DeleteContactsTask into one collection lets the single
            // dialog cancel and observer below treat both as one task.
            CancelableCollection cancelableCollection = new CancelableCollection();
            cancelableCollection.add(preRetoreTasks, 0);
            cancelableCollection.add( new DeleteContactsTask(), 0 );
            preRetoreTasks = cancelableCollection;
        }
		final CancelableTask task = preRetoreTasks;
        
		final ProgressDialog showProgressDialog = DialogUtils.showProgressDialog(context, R.string.preparing_restore);
		showProgressDialog.setCanceledOnTouchOutside(false);
		showProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel();
			}
		});
		// The observer can be notified before completion, so it acts only once isDone is true. It
		// posts to the UI thread because the task runs on its own thread.
		task.addObserver( new Observer<CancelableTask>() {
            @Override
            public void update(CancelableTask args) {
                if (task.isDone()) {                     
                    Application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissProgressDialog();                            
                            
                            if (!task.isCanceled()) {
                                if (!task.isSuccessful() ) {
                                    DialogUtils.showToast( context, R.string.error_download_backup );
                                } else {
                                    Intent intent = new Intent( Intent.ACTION_VIEW );                            
                                    intent.setDataAndType( Uri.fromFile( vcfFile ), "text/x-vcard" );
                                    context.startActivity( intent );
                                }
                            }                                                  
                        }
                    });
                    
                }
            }                            
		  } );
		 info.fastpace.utils.Thread.runInNewThread( task );
	} 

	/**
	 * Deletes each contact the provider lists, addressing it by lookup key. An exception on one
	 * row is printed and the loop moves on, so a partial wipe is possible.
	 */
	private static class DeleteContactsTask extends CancelableTask {
        @Override
        protected void runImpl() throws Exception {
            ContentResolver cr = Application.get().getContentResolver();
            final Cursor cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
            while (cur.moveToNext()) {
                try{
                    final String lookupKey = cur.getString( cur.getColumnIndex(Contacts.LOOKUP_KEY));
                    final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    System.out.println("The uri is " + uri.toString());
                    cr.delete(uri, null, null);
                }
                catch(Exception e)
                {
                    System.out.println(e.getStackTrace());
                }
            }            
            cur.close();
        }
	}
	
	/**
	 * Looks up the folder by path under the root. An IOException, or a TorvozaException whose code
	 * differs from createFileErrorNoParentFolderFound, propagates. That one code leads to creating
	 * the folder as a directory under parent id "0", so callers such as the restore list can
	 * create it.
	 */
	public static OwnerFile getContactsBackupFolder() throws IOException, TorvozaException {
        FileService cloudService = ServiceUtil.getCloudService( SessionProvider.getSession() );
        OwnerFile contactsBackupFolder;
        final int createFileErrorNoParentFolderFound = 804;
        try {
            contactsBackupFolder =  cloudService.getFileByPath( "/" + BackupContacts.FOLDER_NAME );
        } catch ( IOException e ) {
             throw e;
        } catch ( TorvozaException e ) {
            if( e.getCode() != createFileErrorNoParentFolderFound ){
                throw e;
            }
            
            contactsBackupFolder = cloudService.createFile("0", null, BackupContacts.FOLDER_NAME,AbstractFile.TYPE.DIRECTORY, null, null, System.currentTimeMillis() );
        }
        return contactsBackupFolder;
    }
	
	/**
	 * Writes all contacts' vCards into one file, then, when doUpload is set, uploads it and
	 * records checksum, file id, count and success in PrivatePreferences. Observers are notified
	 * before each contact and before the upload, so getNumOfProcessedContacts against
	 * getNumOfContacts gives progress.
	 */
	public static class BackupNowTask extends CancelableTask {
        
	    private int numOfContacts;
        private int numOfProcessedContacts = 0;
        private File outputFile;
        private UploaderNew uploader;
        
        /**
         * True for scheduled runs; it enables both skip checks in runImpl, while a manual run
         * always writes and uploads.
         */
        private boolean isAutoBackupAttempted;
        private final boolean doUpload;
        
        public BackupNowTask (boolean isAutoBackup, boolean doUpload) {
            isAutoBackupAttempted = isAutoBackup;
            this.doUpload = doUpload;
        }
        
        public BackupNowTask (boolean isAutoBackup) {
            this( isAutoBackup, true );
        }
        
        public void backup() throws Exception {
            runUnsafe();
        }
        
        @Override
        protected void runImpl() throws Exception{
            
            final Cursor cur = Application.get().getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
            if( cur == null ){
                throw new Exception( "Error reading contacts" );
            }
            numOfContacts = cur.getCount();
            
            final boolean test = false;
            if( test ){
                numOfContacts = Math.min( cur.getCount(), 400);
            }
            
            // An automatic run stops before writing when the last backup is under
            // AUTO_BACKUP_TIME_DELTA old and the count matches the last recorded one. For example,
            // 300 contacts backed up 10 hours ago and 300 now means no file and no upload.
            if( isAutoBackupAttempted &&
                    System.currentTimeMillis() - PrivatePreferences.get().getLastContactsBackupTime() < AUTO_BACKUP_TIME_DELTA &&
                    numOfContacts == PrivatePreferences.get().getLastNumOfContactsBackedUp() ){
                cur.close();
                return;
            }

            final File outputDir = Application.get().getExternalCacheDir();
            final String filePrefix = ( ""+ (System.currentTimeMillis()/1000L) );                                
            // With 250 contacts the name is the seconds value, an underscore, 250 and ".vcard".
            // ContactsRestoreActivity parses the count back out of this pattern, so the two must
            // stay in step.
            outputFile = new File(outputDir,filePrefix+"_" + numOfContacts+".vcard");
            Log.d("file path: " + outputFile );
            
            // With no contacts an empty file is created and the method returns before the upload
            // step, so nothing is uploaded and no preference changes.
            if( cur.moveToFirst() == false ){
                cur.close();
                outputFile.createNewFile();                
                return;
            }                    
            
            BufferedWriter bw = new BufferedWriter( new FileWriter( outputFile ) );
            try{
                do {
                    // A cancel seen here returns inside the try, so the outer finally still closes
                    // the writer and cursor.
                    notifyObservers(this);
                    if( isCanceled() ) return;
                    final String lookupKey = cur.getString( cur.getColumnIndex(Contacts.LOOKUP_KEY));
                    // CONTENT_VCARD_URI with the lookup key yields that one contact's vCard,
                    // copied whole into memory and appended with a line break.
                    final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
                    
                    AssetFileDescriptor fd = null; 
                    FileInputStream fis = null;
                    StringWriter sw = null;
                    try {
                        fd = Application.get().getContentResolver().openAssetFileDescriptor(uri, "r");
                        fis = fd.createInputStream();
                        sw = new StringWriter();
                        IOUtils.copy( fis, sw );
                        String vCard = sw.toString();
                        bw.write( vCard );
                        bw.newLine();
                    } finally {
                        IOUtils.closeQuietly( sw );
                        IOUtils.closeQuietly( fis );
                        if( fd != null ){
                            try {
                                fd.close();
                            } catch ( IOException e ) {
                                // who cares
                            }
                            fd = null;
                        }
                    }
                    ++numOfProcessedContacts;
                } while( cur.moveToNext() && (!test || numOfProcessedContacts < this.numOfContacts) );
                
            }
            finally{
                if( bw != null ){
                    try {
                        bw.close();
                    } catch ( IOException e ) {
                        // who cares... 
                    }
                    bw = null;
                }
                cur.close();
            }
            
            if( this.doUpload ){
                // The CRC32 covers content only, not the timestamped name. This lets an automatic
                // run skip uploading when both count and checksum equal the last recorded ones,
                // and a cancel here also returns without uploading.
                long outputFileChecksum = FileUtils.checksumCRC32( outputFile );
                if( ( isAutoBackupAttempted && 
                     numOfContacts == PrivatePreferences.get().getLastNumOfContactsBackedUp() &&
                     outputFileChecksum == PrivatePreferences.get().getLastContactsBackupedFileCheckSum() ) ||
                     isCanceled() ){
                     // nothing to do, already backed up
                    return;
                }
                
                notifyObservers(this);
                
                // The preferences below are written only after runNow returns, and they take the
                // file id from the uploader's resulting file.
                uploader = new UploaderNew(outputFile, getContactsBackupFolder() );
                runNow( uploader );
                
                PrivatePreferences.get().setLastContactsBackupedFileCheckSum(outputFileChecksum);
                PrivatePreferences.get().setLastContactsBackupedFileId(uploader.getAbstractFile().getId());
                PrivatePreferences.get().markContactsBackupSuccess();
                PrivatePreferences.get().setLastNumOfContactsBackedup(numOfContacts);
            }
        }     
        
        public int getNumOfContacts() {
            return this.numOfContacts;
        }
        
        public int getNumOfProcessedContacts() {
            return this.numOfProcessedContacts;
        }

        public UploaderNew getUploader() {
            return this.uploader;
        }

        public File getOutputFile() {
            return this.outputFile;
        }
        
        public boolean isContactsUploaded() {
            return uploader != null && uploader.isSuccessful();
        }    
    }	
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, used by tryBackup as the normal repost interval and halved
	 * after an error.
	 */
	public static final long AUTO_BACKUP_TIME_DELTA = 24*60*60*1000L; // 24 hours
    /**
     * A tryBackup call arriving while another holds this flag returns at once without reposting
     * anything.
     */
    static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);
    static final Runnable tryRunnable = new Runnable(){                        
        @Override
        public void run() {
            tryBackup();                
        }};
	          
    public static void tryBackup() {
        // The run may upload the contacts, so it goes to a worker thread.
        info.fastpace.utils.Thread.runInNewThread(new Runnable() {
            @Override
            public void run() {
                if( BackupContacts.IS_RUNNING.compareAndSet(false, true) == false ){
                    return;
                }
                try {
                    // The first check after the charger is connected marks the attempt and backs
                    // up at once, ignoring the 24-hour rule. Later checks on the same charge fall
                    // through to the time test.
                    if( DeviceUtils.isConnectedToCharger() == true && 
                            PrivatePreferences.get().isBackupAttemptPefromedUponCharge() == false ){
                        PrivatePreferences.get().setBackupAttemptPerformedUponCharge(true);
                        // lets try to upload right away
                    } else {
                        // lets check if we need to upload anyway
                        long lastBackupSuccess = PrivatePreferences.get().getLastContactsBackupTime();
                        // A recent backup reposts the check for when it turns 24 hours old: a
                        // backup 20 hours ago gives a 4-hour delay.
                        if( System.currentTimeMillis() - lastBackupSuccess < BackupContacts.AUTO_BACKUP_TIME_DELTA ){
                            // not due yet, resubmit once 24 hours have passed since the last backup

                            Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, lastBackupSuccess + BackupContacts.AUTO_BACKUP_TIME_DELTA -System.currentTimeMillis() );
                            return;
                        }
                    }

                    // The auto flag is true here, so the task may still skip itself. Either way
                    // the next check is posted 24 hours later.
                    new BackupContacts.BackupNowTask(true).runUnsafe();
                    Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, BackupContacts.AUTO_BACKUP_TIME_DELTA );
                } catch( Exception e ) {
                    // Any failure, upload included, is logged and retried after half the interval,
                    // 12 hours.
                    Log.e( "Error backing up contacts", e );
                    // retry in 12 hours
                    Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, BackupContacts.AUTO_BACKUP_TIME_DELTA/2 );
                } finally {
                    BackupContacts.IS_RUNNING.set(false);
                }
            }
        });
    }
    
    /**
     * Runs a manual backup without skip checks on a new thread. When it is done, a toast reports
     * success or error unless it was cancelled.
     */
    public void backupNow() {
        final BackupNowTask backupNowTask = new BackupNowTask(false);
        
        final ProgressDialog showProgressDialog = DialogUtils.showProgressDialog(context, R.string.backup_in_progress);
        showProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog) {
              backupNowTask.cancel();
          }});
        
        showProgressDialog.setCanceledOnTouchOutside(false);
        
        backupNowTask.addObserver(new Observer<CancelableTask>(){
          @Override
          public void update(CancelableTask args) {
            if (backupNowTask.isDone()) {
              Application.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  DialogUtils.dismissProgressDialog();
                  if(!backupNowTask.isCanceled())
                  {
                    if(!backupNowTask.isSuccessful()) {
                      DialogUtils.showToast(context, R.string.backup_error);
                    } else {
                      DialogUtils.showToast(context, R.string.backup_success);
                    }
                  }
                }
              });
            }
          }
        });
        info.fastpace.utils.Thread.runInNewThread(backupNowTask);
      } 
    
    /**
     * Returns 0 when the query gives no cursor, and closes the cursor before returning.
     */
    public static int getContactsCount() {
        final Cursor cur = Application.get().getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);
        if( cur == null ){
            return 0;
        }
        final int count = cur.getCount();
        cur.close();
        return count;
    }
}
