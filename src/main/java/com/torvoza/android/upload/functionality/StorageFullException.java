/*
 * Checked exception the restore screen looks for in a restore's error to show a storage-full
 * message.
 */
package com.torvoza.android.upload.functionality;

public class StorageFullException extends Exception {
    private static final long serialVersionUID = 3019698858983738995L;

}
