/*
 * Identical to PhotosTimelineFlatFragmentNew3, except that it reports it is not in a tab.
 */
package com.torvoza.android.files.ui;

public class PhotosTimelineFragmentNoTab extends PhotosTimelineFlatFragmentNew3{
	
	@Override
	protected boolean isInTab() {
		return false;
	}
}
