package com.torvoza.android.upload.functionality;

/**
 * The upload destination no longer exists, or does not accept uploads.
 */
public class EntityNotFoundException extends Exception {
    private static final long serialVersionUID = -2722468217496346573L;

}
