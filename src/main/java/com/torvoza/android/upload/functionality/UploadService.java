/*
 * Keeps two upload queues, manual uploads chosen by the user and automatic camera backups, and
 * feeds their head items one at a time to an Uploader stored in running. Public methods ending in
 * Async, and most other public mutators, post their work to a private HandlerThread, so the
 * queues, histories and running are changed from that thread. wakeup() is the scheduler: it checks
 * login, connectivity, battery and session, cancels or starts the head item, and then saves state
 * through UploadDataPersistency. When an Uploader finishes, handleUploadDone() updates the queues
 * or histories and calls wakeup() again, which keeps the cycle going.
 */
package com.torvoza.android.upload.functionality;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TrialExpiredException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.NoSuchFileException;
import com.torvoza.android.Application;
import com.torvoza.android.db.UploadDB;
import com.torvoza.android.login.functionality.ConnectionUtils;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.UploadDataBackup;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.KeepAliveService;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.MemSize;
import com.torvoza.android.util.PowerUtil;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Config;
import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observable;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;
import info.fastpace.utils.Thread;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

public class UploadService extends Observable<Void> {

	/**
	 * Upload size limit in bytes, which is 512 MiB (2^29). Both eligibility checks compare it with
	 * File.length().
	 */
	private static final int RESTRICTED_FILE_SIZE = 536870912;
	/**
	 * Percentage below which uploads wait, unless a charger is connected (see getRunInfo and the
	 * battery receiver).
	 */
	private static final int BATTERY_LOW_LEVEL = 15;
	/**
	 * Latest battery percentage, written by wakeupBatteryObserver and its receiver and read by
	 * getRunInfo. It starts at 100 so nothing is held back before the first reading.
	 */
	protected static int batteryLevel = 100;
	private static final HashSet<String> RESTRICTED_FILE_SUFFIX = new HashSet<>();
	/**
	 * Set by handleUploadDone on the matching error and cleared at the start of every wakeup().
	 * While set, getRunInfo blocks every item, so one failure pauses the queues until the next
	 * wakeup.
	 */
	private static boolean storageFull = false;
	private static boolean destinationNotAvailable = false;	
	/**
	 * Delay before wakeup() runs again after an ordinary failure that is still under the retry
	 * limit.
	 */
	private static final long FAILURE_RETRY = 60 * 1000; /* 1 minute */
	
	static {
        /** 
         * File types that are not accepted for upload
         * (executables and system files).
	     */
		String[] exe_types = new String[] { "wmz", "sdi", "ttf", "mci", "tlb",
				"prx", "bin", "log", "ico", "trs", "dat", "cab", "xml", "xsd",
				"dll", "ade", "adp", "asp", "bas", "bat", "chm", "cmd", "com",
				"cpl", "crt", "exe", "hlp", "hta", "inf", "ins", "sip", "its",
				"js", "jse", "lnk", "mda", "mdb", "mde", "mdt", "mdw", "mdz",
				"msc", "msi", "msp", "mst", "pcd", "pif", "reg", "scr", "sct",
				"shs", "tmp", "url", "vb", "vbe", "vbs", "vsmacros", "vss",
				"vst", "vsw", "ws", "wsc", "wsf", "wsh" };
		// Entries are lowercase, and isEligableForUpload lowercases the extension before the
		// lookup.
		for (String string : exe_types) {
			RESTRICTED_FILE_SUFFIX.add(string);
		}
	}

	/**
	 * volatile so the double-checked locking in get() never hands out a partly built instance.
	 */
	private static volatile UploadService INSTANCE = null;
	private static Object LOCK = new Object();
	
	/**
	 * All queue work runs on this dedicated looper thread. init() is posted rather than called, so
	 * loading the lists also happens on that thread.
	 */
	private UploadService() {
		HandlerThread handlerThread = new HandlerThread(UploadService.class.getSimpleName());
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		backgroundHandler = new Handler(looper);

		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				init();
			}
		});
	}

    /**
     * Lazily creates the single instance. The lock is taken only while INSTANCE is still null.
     */
    public static UploadService get() {
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new UploadService();
                }
            }
        }
        return INSTANCE;
    }
    
    public static boolean isStorageFull() {
    	return storageFull;
    }
    
    public static boolean isDestinationNotAvailable() {
    	return destinationNotAvailable;
    }

	/**
	 * Starts as null, so the first wakeup() always treats the connection as changed and sorts both
	 * queues.
	 */
	private ConnState connState;
	/**
	 * Cached default upload folder. wakeup() clears it when the connection type or session
	 * changes, and getBackupDestination() fills it again lazily.
	 */
	private volatile Entity backupDestination;
	private Comparator comparator;
	/**
	 * Uploader currently working on the head of manuals or backups, or null. wakeup() starts a new
	 * one only while this is null.
	 */
	private Uploader running;
	private TorvozaAPI session;
    private boolean batteryAwaken;
    private BroadcastReceiver batteryLevelReceiver;

    private final ObservableList<UploadData> manuals = new ObservableList<>(
            new ArrayList<UploadData>());
    /**
     * manualsHistory and manualsSourceHistory are parallel lists: index i in each describes the
     * same finished upload. Both get new entries at index 0 and lose entries by the same index.
     */
    private final ObservableList<AbstractFile> manualsHistory = new ObservableList<>(
            new ArrayList<AbstractFile>());
	private final List<File> manualsSourceHistory = new ArrayList<>();
	
	private final ObservableList<UploadData> backups = new ObservableList<>(
            new ArrayList<UploadData>());
	/**
	 * Mirror of backups used for fast membership tests in setBackups. remove() and the reset paths
	 * keep the two in step.
	 */
	private final Set<UploadData> backupsSet = new HashSet<>();
	/**
	 * Backups already uploaded. It is a concurrent set because the upgrade task iterates it and
	 * removes from it on its own thread while the handler thread may add to it.
	 */
	private final Set<UploadData> backupsHistory = Collections
            .newSetFromMap(new ConcurrentHashMap<UploadData, Boolean>());
	/**
	 * Marks that backup history changed. wakeup() runs AutoSnapshot once the backup queue drains
	 * and nothing can run.
	 */
	private boolean doAutoSnapshot;
	private CancelableTask upgradeAutoSnapshotTask;

	Handler backgroundHandler;
	
	/**
	 * The comparator must exist before wakeup() sorts the queues. wakeup() comes last so it
	 * schedules whatever initLists loaded.
	 */
	private void init() {
		connState = null;
		comparator = new Comparator();
		initLists();
		UploadNotificationService.init();
		wakeup();
	}

	public Entity getBackupDestination() {
		// Refreshes the cache when it is empty or when the configured default folder id no longer
		// matches the cached entity.
		if (backupDestination == null || !backupDestination.getEntityId().equals(ServiceUtil.getDefaultUploadFolderId().getInner())) {
			backupDestination = ServiceUtil.getDefaultUploadFolder();			
		}
		return backupDestination;
	}
	
	/**
	 * False when nothing is cached. wakeup() uses it to cancel a backup that is writing to an
	 * outdated folder.
	 */
	private boolean isDestinationChanged() {
		return backupDestination != null && !backupDestination.getEntityId().equals(ServiceUtil.getDefaultUploadFolderId().getInner());
	}

    /**
     * Keeps a battery receiver registered only while either queue holds items and drops it when
     * both are empty. The sticky ACTION_BATTERY_CHANGED read at the end refreshes batteryLevel on
     * every call, whether or not a receiver is registered.
     */
    private void wakeupBatteryObserver() {
        if (manuals.isEmpty() && backups.isEmpty() && batteryLevelReceiver != null) {
            Application.get().unregisterReceiver(batteryLevelReceiver);
            batteryLevelReceiver = null;
        } else if (batteryLevelReceiver == null) {
            batteryLevelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // batteryAwaken makes the receiver call wakeupAsync only on a change from low
                    // (and unplugged) to usable, or on the first broadcast, not on every battery
                    // update.
                    batteryLevel = getBatteryLevel(intent);
                    if (batteryLevel < BATTERY_LOW_LEVEL && !PowerUtil.isConnected(context)) {
                        batteryAwaken = false;
                    } else if (!batteryAwaken) {
                        batteryAwaken = true;
                        wakeupAsync();
                    }
                }
            };
            Application.get().registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent intent = Application.get().registerReceiver(null, batteryLevelFilter);
        batteryLevel = getBatteryLevel(intent);
    }

    /**
     * Turns the level and scale extras into a percentage. For example, level 45 with scale 50
     * gives (45/50)*100 = 90. If either extra is missing or invalid, the result is 100.
     */
    protected int getBatteryLevel(Intent intent) {
        int level = 100;
        if (intent != null) {
            int rawlevel = intent.getIntExtra("level", -1);
            double scale = intent.getIntExtra("scale", -1);
            if (rawlevel >= 0 && scale > 0) {
                level = (int) ((rawlevel / scale) * 100);
            }
        }
        return level;
    }

    /**
     * Loads persisted queues and histories, then fills backupsSet so it matches the loaded
     * backups.
     */
    private void initLists() {
		UploadDataPersistency.load(manuals, manualsHistory, manualsSourceHistory, backups, backupsHistory);
		backupsSet.addAll(backups);
	}
	

	public Uploader getRunning() {
		return running;
	}

	private enum ConnState {
		Non, Cell, Wifi
	};

	/**
	 * Non means no internet, Wifi means internet over Wi-Fi, and any other internet counts as
	 * Cell.
	 */
	private static ConnState getConnState() {
		return !ConnectionUtils.isInetAvailable() ? ConnState.Non : (ConnectionUtils
				.isOnWifi() ? ConnState.Wifi : ConnState.Cell);
	}

	/**
	 * Filters on the calling thread and removes restricted items from the caller's list itself.
	 * The "started" toast appears only if something remains. The post still happens for an empty
	 * list, and then add() does nothing.
	 */
	public void addAsync(final List<UploadData> uploads) {
		boolean foundRestricted = false;
		for (Iterator<UploadData> iterator = uploads.iterator(); iterator.hasNext(); ) {
			UploadData uploadData = iterator.next();
			if (!isEligableForUpload(uploadData.getSrc())) {
				iterator.remove();
				foundRestricted = true;
			}
		}
		if (foundRestricted) {
			DialogUtils.showToast(Application.get(), R.string.upload_restricted_files);
		}

		if (!uploads.isEmpty()) {
			DialogUtils.showToast(Application.get(),
                    Application.get().getString(R.string.upload_started), Toast.LENGTH_SHORT);
		}

		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				add(uploads);
			}
		});
	}

	/**
	 * Sorting first and then inserting each item by score means items of equal score keep their
	 * sorted order behind existing equals.
	 */
	private void add(List<UploadData> uploads) {
		Collections.sort(uploads, comparator);
		for (UploadData uploadData : uploads) {
			add(uploadData);
		}
	}

	/**
	 * Returns false and shows a toast for a restricted file. Otherwise it returns true before the
	 * item is actually queued.
	 */
	public boolean addAsync(final UploadData uploadData) {
		boolean result = true;
		if (!isEligableForUpload(uploadData.getSrc())) {
			DialogUtils.showToast(Application.get(), R.string.upload_restricted_file);
			result = false;
		} else {
			backgroundHandler.post(new Runnable() {
				@Override
				public void run() {
					add(uploadData);
				}
			});
		}
		return result;
	}

	/**
	 * Duplicates are detected with UploadData.equals and skipped. An index of 0 becomes 1 while a
	 * manual upload runs, so the running item stays at the head, because handleUploadDone removes
	 * index 0 when it finishes.
	 */
	private void add(UploadData uploadData) {
		PrivatePreferences.get().markLastUploadRequestTime();
		if (manuals.contains(uploadData)) {			
			Log.i("File already found in manuals: " + uploadData.getSrc().getName());
		} else {
			int index = getQueueIndex(uploadData, manuals);
			if (isManualRunning() && index == 0) {
				index = 1;
			}
			manuals.add(index, uploadData);	
			Log.i("Added file to uploads: " + uploadData.getSrc().getName());
			wakeup();
		}
	}

	/**
	 * Walks back from the tail while the new item scores lower, then returns the slot after the
	 * last item with an equal or lower score. For example, with scores [0,1,2] a new score of 1
	 * gets index 2, placed after the existing 1.
	 */
	private int getQueueIndex(UploadData uploadData,  ObservableList<UploadData> list) {
		int index = list.size();
		while (index > 0) {
			UploadData next = list.get(index - 1);
			if (comparator.compare(uploadData, next) >= 0) {
				break;
			}
			--index;
		}
		return index;
	}


	public void setBackupAsync(final List<UploadDataBackup> backups) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				setBackups(backups);
			}
		});
	}

	public void removeFromManulasHistory(final AbstractFile abstractFile) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				removeFromHistory(abstractFile);
				UploadDataPersistency.save();
			}
		});
	}

	/**
	 * Removes the same index from both parallel history lists so they stay aligned.
	 */
	private void removeFromHistory(AbstractFile abstractFile) {
		if (manualsHistory.contains(abstractFile)) {
			int i = manualsHistory.indexOf(abstractFile);
			manualsHistory.remove(i);
			manualsSourceHistory.remove(i);
		}
	}

	/**
	 * retainAll drops history entries the latest discovery no longer reports and requests a
	 * snapshot if any were dropped. The caller's list is then stripped of items already queued or
	 * already uploaded. What remains is sorted and appended at the tail without merging into the
	 * existing order.
	 */
	private void setBackups(List<UploadDataBackup> newBackups) {
		boolean modified = backupsHistory.retainAll(newBackups);
		if (modified) {
			doAutoSnapshot = true;
		}
		newBackups.removeAll(backupsSet);
		newBackups.removeAll(backupsHistory);
		if (newBackups.isEmpty()) {
			Log.i("All files elegible for backup were already registered");			
		} else {
			Collections.sort(newBackups, comparator);
			backups.addAll(newBackups);
			backupsSet.addAll(newBackups);
		}
		tryRunUpgradeAutoSnapshot();
		wakeup();
	}
	

	/**
	 * Accepts only regular files whose parent path contains "dcim" in any case, no larger than the
	 * size limit, with an image or video MIME type from the file name.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isEligableForBackup(File file) {
		boolean result = false;
		if (file.isFile() && file.getParent().toLowerCase().contains("dcim")) {
			if (file.length() > RESTRICTED_FILE_SIZE) {
				Log.e("Backup: Ignoring file larger than " + RESTRICTED_FILE_SIZE);
			} else {
				MimeType mimeType = MimeType.getMimeTypeFromFilename(file.getName());
				result = mimeType.isImage() || mimeType.isVideo();
			}
		}
		return result;
	}
	
	/**
	 * Accepts regular files within the size limit whose lowercased extension is not in the
	 * restricted set.
	 */
	public static boolean isEligableForUpload(File file) {
		boolean result = false;
		if (file.isFile()) {
			if (file.length() > RESTRICTED_FILE_SIZE) {
				Log.e("Backup: Ignoring file larger than " + RESTRICTED_FILE_SIZE);
			} else {
				String extension = FilenameUtils.getExtension(file.getName());
				result = !RESTRICTED_FILE_SUFFIX.contains(extension.toLowerCase(Locale.US));
			}
		}
		return result;
	}

	/**
	 * True only when something runs and it is not a backup.
	 */
	private boolean isManualRunning() {
		return running != null && !(running.getData() instanceof UploadDataBackup);
	}

	public void wakeupAsync() {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				wakeup();
			}
		});
	}
	
	/**
	 * Clearing both error flags here gives items blocked by a previous failure another try.
	 * Without a token everything is destroyed. Without a session no scheduling happens, but the
	 * battery observer, observer notification and save still run.
	 */
	private void wakeup() {
		storageFull = false;
		destinationNotAvailable = false;
		if (PrivatePreferences.get().getValtoken() == null) {
			destroy();	
		} else if (SessionProvider.getSession() != null) {
			if (PrivatePreferences.get().isBackupEnabled() && PrivatePreferences.get().isUpgradingForAutoSnapshot()) {
				// While an auto-snapshot upgrade is pending, scheduling stops entirely and nothing
				// is saved or notified. tryRunUpgradeAutoSnapshot clears the flag when it
				// finishes.
				return;
			}
			ConnState connState = getConnState();
			// Scores depend on Wi-Fi state, so a connection change stops the current upload and
			// sorts both queues again.
			if (!connState.equals(this.connState)) {
				stop();
				backupDestination = null;
				this.connState = connState;
				Collections.sort(manuals, comparator);
				Collections.sort(backups, comparator);
			}
			TorvozaAPI newSession = SessionProvider.getSession();
			if (session != newSession) {
				session = newSession;
				backupDestination = null;
			}
			// The running upload is cancelled if it can no longer run, or if it is a backup while
			// a runnable manual item waits at the head or the backup folder changed. The next item
			// starts only after the cancellation comes back through handleUploadDone.
			if (running != null && (!canRun(running.getData()) ||
					(running.getData() instanceof UploadDataBackup &&
                            (!manuals.isEmpty() && canRun(manuals.get(0))
									|| isDestinationChanged())))) {
				running.cancel();
			} else if (running == null) {
				UploadData uploadData = getNext();
				// Nothing runnable means the keep-alive service is released. The snapshot runs
				// only once the backup queue is empty.
				if(!canRun(uploadData)) {
					KeepAliveService.destroyService(UploadService.class);
					if(backups.isEmpty() && doAutoSnapshot) {
						doAutoSnapshot = false;
			        	AutoSnapshot.runNow();				
					}
				} else {		
					KeepAliveService.ping(UploadService.class);
					running = uploadData.createUploader(SessionProvider.getSession());
					running.addObserver(new Observer<CancelableTask>() {
						@Override
						public void update(CancelableTask obj) {
							final Uploader uploader = (Uploader) obj;
							if(uploader.isDone()) {
								// The observer may be notified on the upload's own thread, so the
								// result is moved to the handler thread unless it is already
								// there.
								if (Thread.currentThread().equals(backgroundHandler.getLooper().getThread())) {
									handleUploadDone(uploader);
								} else {
									backgroundHandler.post(new Runnable() {
										@Override
										public void run() {
											handleUploadDone(uploader);
										}
									});
								}
							}
						}					
					});
					Log.i("Running upload: " + uploadData.getSrc().getName());
					Thread.runInNewThread(running);
				}
			}
		}
        wakeupBatteryObserver();
		notifyObservers(null);
		UploadDataPersistency.save();
	}

	/**
	 * Manual uploads always come before backups.
	 */
	private UploadData getNext() {
		return !manuals.isEmpty() ? manuals.get(0) : (!backups.isEmpty() ? backups
				.get(0) : null);
	}

	private void handleUploadDone(Uploader uploader) {
		// Ignores results from an uploader that is no longer current, for example one that stop()
		// already detached.
		if(running != uploader) {
			Log.d("running: " + running + " not equals to: " + uploader);
		} else {
			UploadData uploadData = uploader.getData();
			running = null;
			if (!uploader.isSuccessful()) {
				// The source is gone, so the partial remote file is deleted and the item dropped
				// from its queue.
				if (!uploadData.getSrc().exists()) {
					deleteFromCloud(uploader.getAbstractFile());
					remove(uploadData);
					wakeup();					
				} else if (uploader.isCanceled()) {
					deleteFromCloud(uploader.getAbstractFile());
					if (!(uploadData instanceof UploadDataBackup)) {
						remove(uploadData);
					}
					wakeup();
				} else if (uploader.getError() instanceof SocketException && uploader.getError().getMessage().contains("ECONNRESET")) {
					ConnectivityService.resetAsync(null);
				} else if (uploader.getError() instanceof StorageFullException) {
					storageFull = true;
					UploadNotificationService.showStorageFullNotification();
					notifyObservers(null);
				} else if (uploader.getError() instanceof EntityNotFoundException ||
						uploader.getError() instanceof NoSuchFileException ||
						uploader.getError() instanceof TrialExpiredException) {
					destinationNotAvailable = true;
					UploadNotificationService.showDestinationNotAvailableNotification();
					notifyObservers(null);
				} else {
					// Failures are counted per source path in UploadDB. For example, a stored
					// count of 2 becomes 3 and triggers a retry after FAILURE_RETRY. A stored
					// count of 4 becomes 5, and the item is dropped.
					boolean shouldRetry = true;
					String uploadSrcPath = uploadData.getSrc().getPath();
					UploadDB udb = UploadDB.getDB(Application.get());
					Map<String, String> uploadRecord = udb.lookupOrCreateUpload(uploadSrcPath);
					int iNumFailures = 0;
					String strNumFailures = uploadRecord.get("num_failures");
					if (strNumFailures != null)
						iNumFailures = Integer.parseInt(strNumFailures);
					// Give up after 5 failures
					iNumFailures++;
					if (iNumFailures >= 5)
						shouldRetry = false;
					uploadRecord.put("num_failures", Integer.toString(iNumFailures));
					udb.insertUpload(uploadSrcPath, uploadRecord);
					if (shouldRetry) {
						Config.getLog().i("UploadDB: Retrying upload after " + iNumFailures + " failures: " + uploadSrcPath);
						backgroundHandler.postDelayed(new Runnable() {
							@Override
								public void run() {
								wakeup();
								}
							}, FAILURE_RETRY);
                    } else {
                        Config.getLog().w("UploadDB: Not retrying upload after " + iNumFailures + " failures: " + uploadSrcPath);
                        remove(uploadData);
                        wakeup();
                    }
				}
			} else {			
				// remove() takes index 0, so it relies on the finished item still being the head
				// of its queue.
				remove(uploadData);
				if (uploadData instanceof UploadDataBackup) {
					backupsHistory.add(uploadData);
					doAutoSnapshot = true;
				} else {
					Webtrends.sendEvent("file upload", "upload", 7, null, null);
					try {
						AbstractFile file = uploader.getAbstractFile();
						file.setSize(uploadData.getSrc().length());
						manualsHistory.add(0, file);
						manualsSourceHistory.add(0, uploader.getData().getSrc());
						UploadDataPersistency.save();
						Log.i("Finished upload: " + uploader.getData().getSrc().getName());
						// notify upload finish to those who listen
						Iterator<Observer<Void>> it = getObservers().iterator();
						while (it.hasNext()) {
							Observer<Void> observer = it.next();
							if (observer.getClass().getName().equals("CustomObserver")) {
								android.util.Log.i("pogo", "finish - match observer");
								Observable<Void> observable = (Observable<Void>) observer;
								observable.notifyObservers(null);
							}
						}
					} catch (Exception e) {
						Log.e("", e);
					}
				}
				wakeup();
			}
		}
	}
	
	/**
	 * Deletes the partly uploaded remote file when its entity supports deletion. Any exception is
	 * only logged.
	 */
	private void deleteFromCloud(AbstractFile abstractFile) {
		if (abstractFile != null) {
			try {
				DeleteFeature deleteFeature = DeleteFeature.Util.getFeature(abstractFile);
				if (deleteFeature != null) {
					deleteFeature.delete();
				}
			} catch (Exception e) {
				Log.e("", e);
			}
		}
	}
	
	/**
	 * Removes the head of the matching queue, not the given item, and keeps backupsSet in step for
	 * backups.
	 */
	private void remove(UploadData uploadData) {
		if (uploadData instanceof UploadDataBackup) {
			backups.remove(0);
			backupsSet.remove(uploadData);
		} else {
			manuals.remove(0);
		}
	}

	public ObservableList<UploadData> getManuals() {
		return manuals;
	}
	public ObservableList<AbstractFile> getManualsHistory() {
		return manualsHistory;
	}

	List<File> getManualsSourceHistory() {
		return manualsSourceHistory;
	}

	public ObservableList<UploadData> getBackups() {
		return backups;
	}
	public Set<UploadData> getBackupsHistory() {
		return backupsHistory;
	}
	
	public void cancelAsync(final UploadData uploadData) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				cancel(uploadData);
			}
		});
	}
	
	/**
	 * A running head item is cancelled, and handleUploadDone removes it later. Any other queued
	 * item is removed at once. An item not in manuals is ignored.
	 */
	protected void cancel(UploadData uploadData) {
		int i = manuals.indexOf(uploadData);
		if(i != -1) {
			if(i == 0 && running != null && running.getData().equals(uploadData)) {
				running.cancel();
			} else {
				manuals.remove(i);
			}
			wakeup();
		}		
	}
	
	public void cancelAllManualsAsync() {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				cancelAllManuals();
			}
		});
	}
	
	/**
	 * stop() cancels whatever runs, even a backup, before the queue is cleared. Its detached
	 * result is then ignored by handleUploadDone.
	 */
	protected void cancelAllManuals() {
		stop();
		manuals.clear();
		wakeup();
	}

	/**
	 * Lower scores go first. Runnable items score 0 for images, 1 for videos and 2 for other
	 * types. Blocked items score 9, or 10 when they wait for Wi-Fi. Scores read live state, so
	 * order can go stale between the sorts in wakeup().
	 */
	public static class Comparator implements java.util.Comparator<UploadData> {
		@Override
		public int compare(UploadData d0, UploadData d1) {
			return getScore(d0) - getScore(d1);
		}

		private int getScore(UploadData uploadData) {
			final int score;
			RunInfo runInfo = getRunInfo(uploadData);
			int reason = runInfo.getReason();
			if (reason == 0) {
				MimeType mimeType = MimeType.getMimeTypeFromFilename(uploadData.getSrc().getName());
				score = mimeType.isImage() ? 0 : (mimeType.isVideo() ? 1 : 2);
			} else {
				score = reason == R.string.upload_delay_reason_wifi ? 10 : 9;
			}
			return score;
		}
	}

	public enum RunPart {

		/**
		 * Returned when possible to run upload
		 */
		All,

		/**
		 * Returned when possible to run backup
		 * but not for original file
		 */
		NoOriginal,

		/**
		 * Returned when not possible to run
		 * upload at all
		 */
		Nothing;

	}

	/**
	 * A reason of 0 means the item can run. Any other value is a string resource id that explains
	 * the delay.
	 */
	public static class RunInfo {
		private final int reason;

		public RunInfo(int reason) {
			this.reason = reason;
		}

		public int getReason() {
			return reason;
		}

		public String getReasonString() {
			return canRun() ? null : Application.get().getString(reason);
		}

		public boolean canRun() {
			return reason == 0;
		}
	}

	public static boolean canRun(UploadData uploadData) {
		if (uploadData == null)
			return false;
		RunInfo runInfo = getRunInfo(uploadData);
		return runInfo.canRun();
	}

	/**
	 * The first matching check decides the reason. For example, a 15 MB backup on a cellular
	 * connection with Wi-Fi-only off is still held for Wi-Fi by the 10 MB rule. Manual uploads
	 * skip all three backup checks.
	 */
	public static RunInfo getRunInfo(UploadData uploadData) {
		RunInfo runInfo;
		if (uploadData instanceof UploadDataBackup && !PrivatePreferences.get().isBackupEnabled())
			runInfo = new RunInfo(R.string.upload_delay_reason_backup_disable);
		else if (!DeviceUtils.isExternalStorageMounted())
			runInfo = new RunInfo(R.string.upload_delay_reason_storage_mount);
        else if (uploadData instanceof UploadDataBackup && !ConnectionUtils.isOnWifi() && PrivatePreferences.get().isWifiOnly()) {
            runInfo = new RunInfo(R.string.upload_delay_reason_wifi);
        } else if (uploadData instanceof UploadDataBackup && !ConnectionUtils.isOnWifi() && uploadData.getSrc().length() > MemSize.Unit.MB.create(10).convert(MemSize.Unit.B).getSize())
            runInfo = new RunInfo(R.string.upload_delay_reason_wifi);
        else if(batteryLevel < BATTERY_LOW_LEVEL && !PowerUtil.isConnected(Application.get()))
			runInfo = new RunInfo(R.string.upload_delay_reason_battery_low);
		else if (!ConnectionUtils.isInetAvailable())
			runInfo = new RunInfo(R.string.upload_delay_reason_no_connactivity);
		else if (storageFull)
			runInfo = new RunInfo(R.string.upload_delay_reason_storage_full);
		else if (destinationNotAvailable)
			runInfo = new RunInfo(R.string.destination_not_available);
		else
			runInfo = new RunInfo(0);
		return runInfo;
	}

	/**
	 * Drops the queues, manual histories, cached folder and error flags, and cancels a pending
	 * upgrade task. The wakeup() that calls this then saves the emptied state.
	 */
	private void destroy() {
		stop();
		manuals.clear();
		manualsHistory.clear();
		manualsSourceHistory.clear();
		backups.clear();
		backupsSet.clear();
		backupDestination = null;
		storageFull = false;
		destinationNotAvailable = false;
		if (upgradeAutoSnapshotTask != null) {
			upgradeAutoSnapshotTask.cancel();
			upgradeAutoSnapshotTask = null;
		}
	}
	
	/**
	 * running is cleared before cancel(), so the cancellation result fails the identity check in
	 * handleUploadDone. The partial remote file is deleted here instead.
	 */
	private void stop() {
		if (running != null) {
			Uploader runningTemp = running;
			running = null;
			runningTemp.cancel();
			deleteFromCloud(runningTemp.getAbstractFile());
		}
	}

	/**
	 * Stops whatever runs, even a backup, and moves the item to the front. wakeup() then runs in
	 * every case.
	 */
	public void uploadNow(final UploadData uploadData) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				stop();
				int i = manuals.indexOf(uploadData);
				// Moves the item only if it is queued behind the head. An item not in manuals is
				// not added.
				if (i > 0) {
					manuals.remove(i);
					manuals.add(0, uploadData);
				}
				wakeup();
			}
		});
	}
	
	/**
	 * Maps each entity to its local file through the parallel history lists, then deletes the
	 * files on a new thread. Before API 19 a media-mounted broadcast is sent, and the observer is
	 * called on that worker thread.
	 */
	public void deleteFromPhoneAsync(final List<AbstractFile> checkedEntities, final Observer<Void> observer) {
		final List<File> files = new ArrayList<File>();
		for (AbstractFile abstractFile : checkedEntities) {
			int i = manualsHistory.indexOf(abstractFile);
			File file = manualsSourceHistory.get(i);
			files.add(file);
		}
		
		Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				for (File file : files) {
					file.delete();
				}
				if(Build.VERSION.SDK_INT < 19) {
					Application.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
				}
				observer.update(null);			
			}
		});
	}

	/**
	 * Forces getBackupDestination() to read the default folder again on its next call.
	 */
	public void resetBackupDestination() {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				backupDestination = null;
			}
		});
	}
	
	/**
	 * Stops the current upload and forgets all queued and uploaded backups, so the next setBackups
	 * call treats every discovered file as new.
	 */
	public void resetBackups() {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				stop();
				backups.clear();
				backupsSet.clear();
				backupsHistory.clear();
			}
		});		
	}

	/**
	 * Records the file as already backed up, so setBackups will not queue it.
	 */
	public void addToBackupHistory(final File file) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				backupsHistory.add(new UploadDataBackup(file));
			}
		});		
	}
	
	/**
	 * Runs only with internet, a session and the upgrading flag set. If AutoSnapshot is disabled,
	 * the flag is simply cleared. Otherwise, for each history entry the task creates the remote
	 * file and drops entries whose size is 0 or records the file id, then clears the flag, which
	 * unblocks wakeup(). It stops early if cancelled between entries, and the flag then stays set.
	 */
	private void tryRunUpgradeAutoSnapshot() {
		if(ConnectionUtils.isInetAvailable() && SessionProvider.getSession() != null && PrivatePreferences.get().isUpgradingForAutoSnapshot()) {
			if(!AutoSnapshot.isEnabled()) {
				PrivatePreferences.get().setUpgradingForAutoSnapshot(false);				
			} else {
				upgradeAutoSnapshotTask = new CancelableTask() {				
					@Override
					protected void runImpl() throws Exception {
						for (Iterator<UploadData> iterator = backupsHistory.iterator(); iterator.hasNext();) {
							UploadData uploadData = iterator.next();
							if(isCanceled()) {
								return;
							}
							CreateFileTask createFileTask = new CreateFileTask(uploadData);
							AbstractFile file = createFileTask.createFile();
							
							if(file.getSize() == 0) {
								iterator.remove();
							} else {
								uploadData.setFileId(file.getId());
							}
							
				 			// Each save is posted to the handler thread, where the other saves
				 			// happen, so saving does not run on the task's thread.
				 			backgroundHandler.post(new Runnable() {								
								@Override
								public void run() {
									UploadDataPersistency.save();							
								}
							});
						}
						PrivatePreferences.get().setUpgradingForAutoSnapshot(false);
						BackupDiscoveryService.resetAsync();
						UploadService.this.notifyObservers(null);
					}						
				}; 
				Thread.runInNewThread(upgradeAutoSnapshotTask);				
			}
		}
	}

}
