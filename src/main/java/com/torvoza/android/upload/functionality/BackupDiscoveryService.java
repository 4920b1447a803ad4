package com.torvoza.android.upload.functionality;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadDataBackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the device's camera media that are eligible for backup and hands them to the
 * UploadService. While backup is enabled it keeps the list and watches the MediaStore, so new
 * photos and videos are queued as they appear. Scans run on one background thread.
 */
public class BackupDiscoveryService {

	/**
	 * A burst of MediaStore changes (several shots in a row) leads to a single scan.
	 */
	private static final long CHANGE_DELAY = 3000;

	private static Handler handler;
	private static ContentObserver mediaObserver;
	/**
	 * Null while the service is not running.
	 */
	private static volatile List<File> existingFiles;
	/**
	 * Raised by each destroy, so a scan begun before it keeps nothing.
	 */
	private static int generation;

	private static final Runnable SCAN = new Runnable() {
		@Override
		public void run() {
			scan();
		}
	};

	public static void resetAsync() {
		schedule(0);
	}

	/**
	 * Stops watching and drops the kept list (backup turned off, logout).
	 */
	public static synchronized void destroy() {
		if (handler != null) {
			handler.removeCallbacks(SCAN);
		}
		if (mediaObserver != null) {
			Application.get().getContentResolver().unregisterContentObserver(mediaObserver);
			mediaObserver = null;
		}
		existingFiles = null;
		generation++;
	}

	/**
	 * The kept list while the service runs, otherwise a fresh MediaStore query. Photos, then
	 * videos, each newest first.
	 */
	public static List<File> getExistingFiles() {
		List<File> files = existingFiles;
		return files != null ? files : loadExistingFiles();
	}

	private static synchronized void schedule(long delay) {
		if (handler == null) {
			HandlerThread handlerThread = new HandlerThread(BackupDiscoveryService.class.getSimpleName());
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		handler.removeCallbacks(SCAN);
		handler.postDelayed(SCAN, delay);
	}

	/**
	 * The full list goes to the UploadService each time: it drops what is already queued or
	 * uploaded, and forgets history entries that are no longer offered.
	 */
	private static void scan() {
		int gen;
		synchronized (BackupDiscoveryService.class) {
			if (SessionProvider.getSession() == null || !PrivatePreferences.get().isBackupEnabled()) {
				return;
			}
			gen = generation;
			watchMedia();
		}
		List<File> files = loadExistingFiles();
		List<UploadDataBackup> backups = new ArrayList<UploadDataBackup>();
		for (File file : files) {
			backups.add(new UploadDataBackup(file));
		}
		synchronized (BackupDiscoveryService.class) {
			if (gen != generation) {
				return;
			}
			existingFiles = files;
			UploadService.get().setBackupAsync(backups);
		}
	}

	private static synchronized void watchMedia() {
		if (mediaObserver == null) {
			mediaObserver = new ContentObserver(handler) {
				@Override
				public void onChange(boolean selfChange) {
					schedule(CHANGE_DELAY);
				}
			};
			Application.get().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
			Application.get().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
		}
	}

	/**
	 * SnapshotBackup's MediaStore query, narrowed by the upload size limit.
	 */
	private static List<File> loadExistingFiles() {
		List<File> media = new ArrayList<File>();
		SnapshotBackup.loadMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
		SnapshotBackup.loadMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
		List<File> files = new ArrayList<File>();
		for (File file : media) {
			if (UploadService.isEligableForBackup(file)) {
				files.add(file);
			}
		}
		return Collections.unmodifiableList(files);
	}
}
