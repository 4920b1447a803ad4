/*
 * Singleton entity, named by the upload-history string, whose file list is the manual upload
 * history kept by UploadService. Only a FileAggregator.Util request gets the custom aggregator;
 * every other feature request goes to the superclass.
 */
package com.torvoza.android.upload.ui;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.upload.functionality.UploadService;

import info.fastpace.utils.ObservableList;

import java.util.Iterator;

public class UploadHistoryEntity extends EntitySingleton {
	
	private static final long serialVersionUID = 3867541130947447027L;
	
	@Override
	public String getName() {
		return Application.get().getString(R.string.upload_history);
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> feature) {
		return FileAggregator.Util.equals(feature) ?
		new FileAggregator.Util.FileAggregatorDefault<AbstractFile>() {
			@Override
			public ObservableList<AbstractFile> createObservableList() {
				// Fetches the list from the shared UploadService on each call, so the entity holds
				// no copy of the history.
				ObservableList<AbstractFile> listManualHistory = UploadService.get().getManualsHistory();
				return listManualHistory;
			}
			
			@Override
			public Iterator<AbstractFile> createFileIterator() {
				return null;
			}
			
			@Override
			public boolean isNewIterableRefreshesData() {
				return false;
			}
			
		} : super.getFeature(feature);
	}
	
}
