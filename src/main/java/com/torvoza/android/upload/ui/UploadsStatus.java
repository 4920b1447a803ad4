/*
 * Supplies the single uploads entity that UploadsFragment lists, backing it with the live
 * observable list of manual uploads from UploadService. It takes no filter or sort criteria: the
 * setters are empty, sorting is reported as unsupported, and no file iterator is created.
 */
package com.torvoza.android.upload.ui;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.torvoza.android.upload.UploadData;
import com.torvoza.android.upload.functionality.UploadService;

import info.fastpace.utils.ObservableList;

import java.util.Iterator;

class UploadsStatus extends EntitySingleton implements FileAggregator<UploadData> {
	private static final long serialVersionUID = -6028228817391960399L;
	@Override
	public String getName() {
		return "Uploads";
	}
	@Override
	public Iterator<UploadData> createFileIterator() {
		return null;
	}

	@Override
	public boolean isNewIterableRefreshesData() {
		return false;
	}

	@Override
	public void setFilterCriteria(FilterCriteria filterCriteria) {
		
	}
	@Override
	public void setSortCriteria(SortCriteria sortCriteria) {
	}
	@Override
	public boolean isSortCriteriaSupported() {
		return false;
	}
	/**
	 * The fragment's list is UploadService's own manual list, so added, finished or cancelled
	 * uploads show up without a reload.
	 */
	@Override
	public ObservableList<UploadData> createObservableList() {
		return UploadService.get().getManuals();
	}
}
