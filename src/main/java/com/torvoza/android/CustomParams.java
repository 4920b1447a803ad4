/*
 * Reads optional overrides for service URLs, keys and flags from a hidden properties file in the
 * public Downloads directory. Each value found is written into a static field inherited from the
 * API CustomParams class. load is called during application startup, and isEasterEggFound reports
 * whether the file was present.
 */
package com.torvoza.android;

import android.os.Environment;

import com.torvoza.android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class CustomParams extends com.fenvilix.torvoza.api.CustomParams {
    private static final String FILE_NAME = ".torvoza_custom";

    private static final String FILE_KEY_URL_AUTH = "url_auth";
    private static final String FILE_KEY_URL_API = "url_api";
    private static final String FILE_KEY_CLYNG = "clyng_key";
    private static final String FILE_KEY_DOWNLOAD_DISTRIB = "download_distrib";
    private static final String FILE_KEY_ALWAYS_SPRINT = "always_sprint";
    private static final String FILE_KEY_VALTOKEN = "valtoken";

    public static final boolean TEST_SNAPSHOT_CUSTOM_CONTACTS_COUNT = false;
    public static final boolean TEST_SNAPSHOT_CUSTOM_MEDIA_COUNT = false;

    /**
     * Set as soon as the file exists, even if reading it fails later.
     */
    private static boolean IS_EASTER_EGG_FOUND = false;

    public static void load() {
        final File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File customParamsFile = new File(extDir, FILE_NAME);
        // Without the file, every inherited default is left as it is.
        if (customParamsFile.exists()) {
            IS_EASTER_EGG_FOUND = true;
            Log.i("Reading custom params file " + customParamsFile);
            Properties p = new Properties();
            BufferedInputStream bi = null;
            try {
                bi = new BufferedInputStream(new FileInputStream(customParamsFile));
                p.load(bi);
                String value = p.getProperty(FILE_KEY_URL_API);
                // Each key overrides its field only when present, so the file may list any subset
                // of keys.
                if (value != null) {
                    SERVICE_URL = value;
                }
                value = p.getProperty(FILE_KEY_URL_AUTH);
                if (value != null) {
                    SERVICE_URL_AUTH = value;
                }
                value = p.getProperty(FILE_KEY_CLYNG);
                if (value != null) {
                    CLYNG_KEY = value;
                }
                value = p.getProperty(FILE_KEY_DOWNLOAD_DISTRIB);
                if (value != null) {
                    // Boolean.parseBoolean yields true only for true in any letter case; any other
                    // value, such as yes or 1, sets the flag to false.
                    DOWNLOAD_DISTRIB = Boolean.parseBoolean(value);
                }
                value = p.getProperty(FILE_KEY_ALWAYS_SPRINT);
                if (value != null) {
                    ALWAYS_SPRINT = Boolean.parseBoolean(value);
                }
                value = p.getProperty(FILE_KEY_VALTOKEN);
                if (value != null) {
                    VALTOKEN = value;
                }
            } catch (Exception e2) {
                // Values applied before the failure stay in effect, and the remaining fields keep
                // their defaults.
                Log.e("Error reading cutom params file", e2);
            } finally {
                IOUtils.closeQuietly(bi);
            }
        }
    }

    /**
     * Whether the custom params file was found in the downloads directory.
     */
    public static boolean isEasterEggFound() {
        return IS_EASTER_EGG_FOUND;
    }
}
