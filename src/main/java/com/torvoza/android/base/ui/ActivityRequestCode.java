package com.torvoza.android.base.ui;

/**
 * Fixed request codes for startActivityForResult, used through ordinal().
 */
public enum ActivityRequestCode {
	AutoUploadEnable
}
