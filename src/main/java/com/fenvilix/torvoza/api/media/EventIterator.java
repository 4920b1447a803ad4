package com.fenvilix.torvoza.api.media;

import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.iterator.CombineIterator;

import java.util.Comparator;
import java.util.List;

/**
 * Returns a list of CrossServiceEvents.  This will take event folders from multiple sources
 * that have the same name and combine them into a list.
 *
 */
public class EventIterator extends CombineIterator<CrossServiceEvent, AbstractFile> {

	public EventIterator() {
		// The source yields every online service's month folders, ordered by name and then service
		// id.
		super(new CrossServiceEventIterator());
	}
	
	@Override
	protected CrossServiceEvent combine(List<AbstractFile> batchList) {
		// A batch holds the folders whose names compare equal, and their files are listed by
		// descending orig time.
		return new CrossServiceEvent(batchList, SortCriteria.Descending.ORIG_TIME);
	}

	@Override
	protected Comparator<AbstractFile> createComparator() {
		// Only the name is compared here, so same-named folders from different services fall into
		// one batch.
		return new AbstractFileNameComparator();
	}
	
	public static class AbstractFileNameComparator implements Comparator<AbstractFile> {

		@Override
		public int compare(AbstractFile o1, AbstractFile o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
		
	}

}
