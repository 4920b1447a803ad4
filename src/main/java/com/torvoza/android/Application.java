/*
 * Prepares process-wide state at startup and offers static helpers to stop background services,
 * restart through the splash screen and log out. onCreate sets the user agent and MIME factory and
 * loads custom parameters. It then restores the saved session and, depending on whether one
 * survives, either resets connectivity or wakes the upload, snapshot and backup-discovery
 * services. stopEverything is the shared shutdown path used by logout, onTerminate and
 * onLowMemory. logout then hands control to restart, so the app begins again from the splash
 * screen.
 */
package com.torvoza.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ViewConfiguration;

import com.appsflyer.AppsFlyerLib;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.user.UserCached;
import com.torvoza.android.content.functionality.MimeTypeFactory;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.db.VisualsDbHelper;
import com.torvoza.android.download.functionality.DownloadService;
import com.torvoza.android.login.Splash;
import com.torvoza.android.login.functionality.ConnectivityService;
import com.torvoza.android.messaging.Clyng;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.AutoSnapshot;
import com.torvoza.android.upload.functionality.BackupDiscoveryService;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.NotificationManager;
import com.torvoza.android.util.ServiceUtil;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;

import info.fastpace.utils.Config;
import info.fastpace.utils.MimeType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers reach this instance through get(), which casts the base class singleton, so the
 * running application object must be this class for those casts to succeed.
 */
public class Application extends com.torvoza.android.util.Application {

    /**
     * Creates the application and starts initializing.
     */
    public void onCreate() {
        super.onCreate();

        Config.getLog().i("Creating Torvoza application...");

        // For example, version name 3.2 on Android 8.0 gives TorvozaAndroid/3.2 Android/8.0; if
        // the version lookup fails, the part after the first slash is empty.
        String useragent = "TorvozaAndroid/" + getAppVersion() + " Android/" + Build.VERSION.RELEASE;
        Config.setUseragent(useragent);

        // Installed early so that later calls to MimeType, such as getMimeTypeFromFilename in
        // addTestUploads, use this factory.
        MimeType.setMimeTypeFactory(new MimeTypeFactory());

        NotificationManager.cancelAll();
        WebtrendsConfigurator.ConfigureDC(this);

        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");

        // Runs on its own thread, so startup continues without waiting for the cache size check.
        clearCacheIfNeeded();
        consolidateMenuKey();

        // Loaded before the session is restored and the services below are woken, so the
        // overridden URLs, keys and flags are already set when those steps run.
        CustomParams.load();

        // A stored session is discarded when the user did not choose to stay signed in, so launch
        // proceeds as signed out and the stored copy is cleared as well.
        TorvozaAPI session = DbHelper.loadSession();
        if (session != null && !PrivatePreferences.get().shouldKeepSignedIn()) {
            PrivatePreferences.get().clearSession();
            session = null;
        }
        {
            // Published first, even when null, so that later callers of
            // SessionProvider.getSession, such as logout, see the state chosen above.
            SessionProvider.setSession(session);
            PrivatePreferences.get().tryUpgrade();
            // With no session, only connectivity is reset. With a session, uploads, auto snapshot
            // and backup discovery start, and connectivity is also reset when the cached user has
            // not finished initializing.
            if (session == null) {
                ConnectivityService.resetAsync(null);

            } else {
                UploadService.get().wakeupAsync();
                AutoSnapshot.tryNow();
                BackupDiscoveryService.resetAsync();

                // The cast assumes the restored session returns a UserCached; any other user type
                // throws ClassCastException here.
                UserCached user = (UserCached) session.getUser();
                if (!user.isInitFinished()) {
                    ConnectivityService.resetAsync(null);
                }
            }

            Clyng.init(this);

            // The stored version must be read before markLastAppVersion records the current one.
            // On any change, the whole internal files directory is deleted and the rating state is
            // reset.
            if (!PrivatePreferences.get().getLastAppVersion().equals(getAppVersion())) {
                File folder = Application.get().getFilesDir();
                FileUtils.deleteQuietly(folder);
                PrivatePreferences.get().resetRateState();
            }
            PrivatePreferences.get().markLastAppVersion();

            // Runs on every launch, whatever the session or version state.
            PrivatePreferences.get().clearSnapshotBackup();

            Config.getLog().i("Creating Torvoza application - finished.");
        }
    }

    /**
     * Debug helper that, on a new thread, queues the newest media on external storage for upload
     * to the default folder, up to 30 images and 2 videos, and logs both counts.
     */
    public static void addTestUploads() {
        info.fastpace.utils.Thread.runInNewThread(new Runnable() {
            @Override
            public void run() {
                int picsCount = addPics();
                int vidsCount = addVids();
                Log.d("Pics cound: " + picsCount + "; Vids count: " + vidsCount);
            }

            private int addPics() {
                String[] sortBy = new String[] { MediaStore.Images.Media.DATE_ADDED + " DESC" };
                Cursor cur = get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    sortBy[0]);
                int picsCount = 0;
                final int picsCountMax = 30;
                // Rows come newest first by date added. The loop stops at the cap or when the
                // cursor runs out, so fewer files are queued when the device holds fewer images.
                while (cur.moveToNext() && picsCount < picsCountMax) {
                    int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String filePath = cur.getString(dataColumn);
                    File file = new File(filePath);
                    // Zero-length entries are skipped without counting. This also skips paths that
                    // no longer exist, because File.length returns 0 for them.
                    if (file.length() == 0L) {
                        continue;
                    }
                    // The type comes from the file name's extension, not from the MediaStore row.
                    MimeType type = MimeType.getMimeTypeFromFilename(file.getName());
                    if (type.isImage() && picsCount < picsCountMax) {
                        UploadData uploadFile = new UploadData(file, ServiceUtil.getDefaultUploadFolderId());
                        UploadService.get().addAsync(uploadFile);
                        picsCount++;
                    }
                }
                cur.close();
                return picsCount;
            }

            private int addVids() {
                String[] sortBy = new String[] { MediaStore.Video.Media.DATE_ADDED + " DESC" };
                Cursor cur = get().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    sortBy[0]);
                int vidsCount = 0;
                final int vidsCountMax = 2;
                // Unlike images, videos are not checked for zero length before being queued.
                while (cur.moveToNext() && vidsCount < vidsCountMax) {
                    int dataColumn = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    String filePath = cur.getString(dataColumn);
                    File file = new File(filePath);
                    MimeType type = MimeType.getMimeTypeFromFilename(file.getName());
                    if (type.isVideo() && vidsCount < vidsCountMax) {
                        UploadData uploadFile = new UploadData(file, ServiceUtil.getDefaultUploadFolderId());
                        UploadService.get().addAsync(uploadFile);
                        vidsCount++;
                    }
                }
                cur.close();
                return vidsCount;
            }
        });
    }

    /**
     * In order to show the overflow button even if the device is menu key
     * armed, we simulate the menu key not being present.
     */
    private void consolidateMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets the private field to false on the shared configuration, so the
            // device reports no permanent menu key. If the field is absent or inaccessible, the
            // exception is logged and menu behavior stays unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.e("Error showing overflow button even if menu exists", ex);
        }
    }

    /**
     * Runs on a new thread and clears the external cache folder when its used size in megabytes
     * exceeds the value getAvailableFolderSize reports for that folder; any failure is only
     * logged.
     */
    private void clearCacheIfNeeded() {
        info.fastpace.utils.Thread.runInNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DeviceUtils.isExternalStorageMounted()) {
                        final File externalCacheDir = DeviceUtils.getExternalCacheDir();
                        if (externalCacheDir != null) {

                            // Integer division truncates, so a cache of 1.9 MB counts as 1, and
                            // anything below 1 MB counts as 0.
                            long usedFolderSize = FileUtils.sizeOf(externalCacheDir) / (1024L * 1024L);
                            long availableSizeMB = DeviceUtils.getAvailableFolderSize(externalCacheDir);

                            if (usedFolderSize > availableSizeMB) {
                                DeviceUtils.clearExternalCacheFolder();
                            }
                        }
                    }
                } catch (final Exception ex) {
                    Log.e("", ex);
                }
            }
        });
    }

    /**
     * Application version name from package info.
     */
    public CharSequence getAppVersion() {
        // Returns an empty string if the package lookup fails, and that value then feeds the user
        // agent and the version comparison in onCreate.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e);
        }
        return version;
    }

    /**
     * Application version code from package info.
     */
    public int getAppVersionCode() {
        // Returns 0 when the package lookup fails.
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e);
        }
        return version;
    }

    /**
     * Casts the base class singleton; throws ClassCastException if the running application is
     * another class.
     */
    public static Application get() {
        return (Application) com.torvoza.android.util.Application.get();
    }

    /**
     * Shared shutdown path for onTerminate, onLowMemory and logout: stops the music, download and
     * backup discovery services and removes all notifications.
     */
    public static void stopEverything() {
        MusicService.destroyService();
        DownloadService.destroyService();
        BackupDiscoveryService.destroy();
        NotificationManager.cancelAll();
    }

    /**
     * Starts the splash screen from the given activity and finishes that activity, so it is not
     * left below the new one.
     */
    public static void restart(Activity forwardingActivity) {
        Intent intent = new Splash.Intent(forwardingActivity);
        forwardingActivity.startActivity(intent);
        forwardingActivity.finish();
    }

    /**
     * The session's logout runs first, while the session is still available. Settings and visual
     * data are then wiped, services stopped and the external cache cleared before restart sends
     * the user back through the splash screen.
     */
    public static void logout(Activity forwardingActivity) {
        TorvozaAPI session = SessionProvider.getSession();
        if (session != null) {
            session.logout();
        }
        PrivatePreferences.get().clearToDefaultSettings();
        VisualsDbHelper.getHelper().clear();
        stopEverything();
        DeviceUtils.clearExternalCacheFolder();
        restart(forwardingActivity);
    }

    /**
     * Only logs the data string of the received intent, for example a package URI, and does no
     * other work.
     */
    public static class OnUpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(intent.getDataString() + " was upgraded");
        }
    }

    @Override
    public void onTerminate() {
        stopEverything();

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        // Low memory stops all background services too, through the same path as termination.
        stopEverything();

        super.onLowMemory();
    }

    /**
     * Starts at 0, so the first call returns 1. Values stay unique within the process until the
     * counter wraps past Integer.MAX_VALUE into negative numbers.
     */
    private static final AtomicInteger UNIQUE_MEMORY_INTEGER = new AtomicInteger(0);

    /**
     * Returns a new unique integer on each call.
     */
    public static int getNextUniqueMemoryInt() {
        return UNIQUE_MEMORY_INTEGER.incrementAndGet();
    }

}
