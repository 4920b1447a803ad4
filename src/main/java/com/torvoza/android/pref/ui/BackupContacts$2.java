package com.torvoza.android.pref.ui;

import com.torvoza.android.Application;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.Log;

final class BackupContacts$2 implements Runnable {
	@Override
	public void run() {
		// Another run is already in progress, so this one exits. The flag is reset in the finally
		// block on every path.
		if( BackupContacts.IS_RUNNING.compareAndSet(false, true) == false ){
			return;
		}
		try {
			// The first run after the charger connects goes ahead at once, however recent the last
			// backup is.
			if( DeviceUtils.isConnectedToCharger() == true && 
					PrivatePreferences.get().isBackupAttemptPefromedUponCharge() == false ){
				PrivatePreferences.get().setBackupAttemptPerformedUponCharge(true);
				// lets try to upload right away
			} else {
				// lets check if we need to upload anyway
				long lastBackupSuccess = PrivatePreferences.get().getLastContactsBackupTime();
				// If the backup is not due, the run is posted for the remaining time. Example: a
				// backup 20 hours ago gives a delay of 4 hours.
				if( System.currentTimeMillis() - lastBackupSuccess < BackupContacts.AUTO_BACKUP_TIME_DELTA ){
					// not due yet, resubmit once 24 hours have passed since the last backup
					
					Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, lastBackupSuccess + BackupContacts.AUTO_BACKUP_TIME_DELTA -System.currentTimeMillis() );
					return;
				}
			}
			
			// The task may still skip the backup itself if the count and checksum match the last
			// one. Either way, the next check comes in 24 hours.
			new BackupContacts.BackupNowTask(true).runUnsafe();
			Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, BackupContacts.AUTO_BACKUP_TIME_DELTA );
		} catch( Exception e ) {
			Log.e( "Error backing up contacts", e );
			// retry in 12 hours
			Application.getUiThreadHandler().postDelayed( BackupContacts.tryRunnable, BackupContacts.AUTO_BACKUP_TIME_DELTA/2 );
		} finally {
			BackupContacts.IS_RUNNING.set(false);
		}
	}
}
