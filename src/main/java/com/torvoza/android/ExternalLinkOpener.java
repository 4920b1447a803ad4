/*
 * Handles an incoming link by showing its first path segment as a share token in a toast and then
 * closing, with no further processing.
 */
package com.torvoza.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.torvoza.android.base.ui.ActivityBase1;
import com.torvoza.android.util.DialogUtils;

public class ExternalLinkOpener extends ActivityBase1 {

    @Override
    protected void onCreateSpecific(Bundle savedInstanceState) {
        super.onCreateSpecific(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Links with no data or no path segments close at once. For a path /abc/def, the token is
        // abc.
        if (data == null || data.getPathSegments().isEmpty()) {
            finish();
            return;
        }
        String sharetoken = data.getPathSegments().get(0);
        DialogUtils.showToast(this, "Handling link. sharetoken: " + sharetoken, Toast.LENGTH_LONG);
        finish();
    }
}
