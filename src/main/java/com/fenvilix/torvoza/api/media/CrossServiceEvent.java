package com.fenvilix.torvoza.api.media;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.iterator.CrossServiceFileIterator;
import com.fenvilix.torvoza.api.iterator.FileIterator;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.ParallelIterator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents an event that is potentially aggregated from more than
 * one source at the same point in time.
 * 
 */
public class CrossServiceEvent extends EntityBase implements FileAggregator<AbstractFile> {

	private static final long serialVersionUID = 1461099474587474538L;
	/**
	 * Event folder names are parsed as year and month only.
	 */
	private static SimpleDateFormat eventFileFormat = new SimpleDateFormat("yyyy-MM");
	private List<AbstractFile> events = new LinkedList<AbstractFile>();
	private SortCriteria sortcrit;
	
	public CrossServiceEvent(List<AbstractFile> eventSets, SortCriteria sortcrit) {
		// The given list is kept without copying, and getEvents exposes it read-only.
		this.events=eventSets;
		this.sortcrit = sortcrit;
	}
	
	@Override
	public Iterator<AbstractFile> createFileIterator() {
		// Builds one paged iterator per event folder, sorted by descending orig time, and merges
		// them with the orig-time comparator.
		List<Iterator<AbstractFile>> iterators = new LinkedList<Iterator<AbstractFile>>();
		for (AbstractFile event : events) {
			iterators.add(new FileIterator(event, null, sortcrit, null));
		}
		return new ParallelIterator.ParallelIteratorDefault<AbstractFile>(iterators, new CrossServiceFileIterator.AbstractFileDateComparator());
	}
	
	/**
	 * @return if the new iterable from create iterator refreshes the data underneath it.  If not, it
	 * will be reusing the same iterator that was already used
	 */
	@Override
	public boolean isNewIterableRefreshesData() {
		// Each call builds fresh FileIterators, so every new list reads the folders again.
		return true;
	}
	
	@Override
	public ObservableList<AbstractFile> createObservableList() {
		return new DataList<AbstractFile>(createFileIterator());
	}

	/**
	 * Names not in year-month form throw ParseException.
	 */
	public Date getDate() throws ParseException {
		return eventFileFormat.parse(getName());
	}

	@Override
	public Entity.Id getEntityId() {
		// This aggregate has no entity id of its own.
		return null;
	}

	public List<AbstractFile> getEvents() {
		return Collections.unmodifiableList(events);
	}

	@Override
	public Feature getFeature(Class<? extends Feature> feature) {
		if(Refresh.Util.equals(feature)) {
			// Refresh is offered as a no-op that never blocks. The data is reread whenever a new
			// iterator is created anyway.
			return new Refresh() {
				@Override
				public void cancel() {}

				@Override
				public boolean isRefreshBlocking() {
					return false;
				}
				
				@Override
				public void refresh(Observer<?> o) {
				}
			};
		}
		return super.getFeature(feature);
	}

	/**
	 * Returns the event name, which is the name of the first
	 * event folder, or an empty string if there are none
	 */
	@Override
	public String getName() {
		return events.isEmpty()?"": events.iterator().next().getName();
	}

	@Override
	public boolean isSortCriteriaSupported() {
		// Sort criteria are fixed at construction. This setter and setFilterCriteria ignore their
		// argument.
		return false;
	}

	@Override
	public void setFilterCriteria(FilterCriteria filterCriteria) {
	}

	@Override
	public void setSortCriteria(SortCriteria sortCriteria) {
	}
}
