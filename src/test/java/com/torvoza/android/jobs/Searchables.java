package com.torvoza.android.jobs;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The system's search service as Android has it: the searchable of an activity is read from its
 * manifest meta-data (Robolectric's own answers none, so no search box would open).
 */
@Implements(SearchManager.class)
public class Searchables extends ShadowSearchManager {
	@Override
	@Implementation
	protected SearchableInfo getSearchableInfo(ComponentName component) {
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component,
					PackageManager.GET_META_DATA);
			return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), info, Process.myUserHandle().getIdentifier());
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
