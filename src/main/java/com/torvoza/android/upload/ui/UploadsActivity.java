/*
 * Shows live uploads and upload history as two action-bar tabs. A boolean extra in the launch
 * intent decides which tab starts selected.
 */
package com.torvoza.android.upload.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.ActivityBase;
import com.torvoza.android.util.TabListener;

public class UploadsActivity extends ActivityBase<UploadsStatus> {

    private static final String SHOW_PROGRESS_KEY = "SHOW_PROGRESS_KEY";

    public static class Intent extends ActivityBase.Intent<UploadsStatus> {
        protected Intent(android.content.Intent intent) {
            super(intent);
        }

        public Intent(Context packageContext) {
            // By default the uploads tab is the one shown.
            this(packageContext, true);
        }

        public Intent(Context packageContext, boolean showProgress) {
            super(packageContext, null, null, UploadsActivity.class);
            putExtra(SHOW_PROGRESS_KEY, showProgress);
        }
    }

    @Override
    protected void onCreateSpecific(Bundle savedInstanceState) {
        super.onCreateSpecific(savedInstanceState);

        final ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);

        ActionBar.Tab tab = bar.newTab();
        bar.addTab(tab.setText(getText(R.string.uploads)).setTag(UploadsFragment.class.getName())
                .setTabListener(new TabListener(this, null, tab.getTag().toString(), UploadsFragment.class)));
        tab = bar.newTab();
        bar.addTab(tab.setText(getText(R.string.upload_history)).setTag(UploadHistoryFragment.class.getName())
                .setTabListener(new TabListener(this, null, tab.getTag().toString(), UploadHistoryFragment.class)));
        // The first tab added becomes selected. At this point tab refers to the history tab, so it
        // is selected when showProgress is false.
        boolean showProgress = getIntent().getExtras().getBoolean(SHOW_PROGRESS_KEY);
        if (false == showProgress) {
            tab.select();
        }

    }

    @Override
    public Intent getIntent() {
        // Wraps a plain launch intent in this class's Intent type, so getIntent always returns the
        // typed form.
        if (!(getOriginalIntent() instanceof Intent)) {
            setIntent(new Intent(getOriginalIntent()));
        }
        return (Intent) getOriginalIntent();
    }

}
