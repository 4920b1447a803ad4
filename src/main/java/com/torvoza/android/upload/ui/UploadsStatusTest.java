/*
 * Builds an uploads-named entity over integers whose observable list is filled continuously by a
 * background thread. Every two seconds the thread adds two numbers and removes the first entry, so
 * the list grows by one per round. The criteria setters are empty and sorting is reported as
 * unsupported.
 */
package com.torvoza.android.upload.ui;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.FileAggregator;

import info.fastpace.utils.ObservableList;

import java.util.ArrayList;
import java.util.Iterator;

class UploadsStatusTest extends EntitySingleton implements FileAggregator<Integer> {
	private static final long serialVersionUID = -6028228817391960399L;
	@Override
	public String getName() {
		return "Uploads";
	}
	@Override
	public Iterator<Integer> createFileIterator() {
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
	@Override
	public ObservableList<Integer> createObservableList() {
		final ObservableList<Integer> observableList = new ObservableList<Integer>(new ArrayList<Integer>());
		// Keeps feeding the list with dummy entries: two added, one removed every two seconds
		info.fastpace.utils.Thread.runInNewThread(new Runnable() {
			@Override
			public void run() {
				// Trace: round one adds 0 and 1, then removes 0, leaving [1]; round two adds 2 and
				// 3 and removes 1, leaving [2,3]. Each round's i++ and ++i advance i by two, so
				// numbers are never repeated.
				for (int i = 0; ; ++i) {
					observableList.add(i++);
					observableList.add(i);
					observableList.remove(0);
					// The loop has no exit, and an interrupted sleep is ignored, so the thread
					// keeps running.
					try {
						info.fastpace.utils.Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		return observableList;
	}
}
