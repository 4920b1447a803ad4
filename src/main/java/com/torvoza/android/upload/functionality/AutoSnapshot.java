package com.torvoza.android.upload.functionality;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.Thread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The automatic snapshot: an auto SnapshotBackup that lists the backed-up media by their cloud
 * ids. It runs on its own thread, one at a time.
 */
public class AutoSnapshot {

	private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
	private static final AtomicBoolean PENDING = new AtomicBoolean(false);

	/**
	 * Auto snapshots follow backup, and need the cloud service that holds the snapshot folder.
	 */
	public static boolean isEnabled() {
		return PrivatePreferences.get().isBackupEnabled()
				&& ServiceUtil.getCloudService(SessionProvider.getSession()) != null;
	}

	/**
	 * The backed-up media changed, so a snapshot is written.
	 */
	public static void runNow() {
		start(true);
	}

	/**
	 * A snapshot is written only when the automatic contacts backup uploads new contacts.
	 */
	public static void tryNow() {
		start(false);
	}

	private static void start(final boolean must) {
		Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				if (!isEnabled()) {
					return;
				}
				if (must) {
					PENDING.set(true);
				}
				if (!RUNNING.compareAndSet(false, true)) {
					return;
				}
				try {
					new SnapshotBackup(PENDING.getAndSet(false) || must).runUnsafe();
				} catch (Exception e) {
					Log.e("Auto snapshot failed", e);
				} finally {
					RUNNING.set(false);
					if (PENDING.getAndSet(false)) {
						start(true);
					}
				}
			}
		});
	}
}
