/*
 * Collects the monthly image and video folders from every online service. createIterator gives
 * each service its own ServiceEventIterator, and the inherited parallel iteration merges these
 * per-service iterators with the comparator from createComparator.
 */
package com.fenvilix.torvoza.api.media;

import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.iterator.CrossServiceIterator;
import com.fenvilix.torvoza.api.iterator.FileIterator;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Iterates over the monthly image and video event folders of all online services
 */
public class CrossServiceEventIterator extends CrossServiceIterator<AbstractFile> {
	
	@Override
	protected Comparator<AbstractFile> createComparator() {
		return new AbstractFileNameComparator();
	}

	@Override
	protected Iterator<AbstractFile> createIterator(FileService fs) {
		return new ServiceEventIterator(fs);
	}
	
	public static class ServiceEventIterator extends FileIterator {
		
		public ServiceEventIterator(FileService fs) {
			// Asks the service's searchable provider for folders of type IMAGES_BY_MONTH or
			// VIDEOS_BY_MONTH, joined with OR, sorted by name descending, with no filter criteria.
			super(fs.getAsSearchableFileProvider(), SearchCriteria.OPERATOR.OR.create(SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.IMAGES_BY_MONTH), SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.VIDEOS_BY_MONTH)), SortCriteria.Descending.NAME, null);
		}
	}
	
	public static class AbstractFileNameComparator implements Comparator<AbstractFile> {

		@Override
		public int compare(AbstractFile o1, AbstractFile o2) {
			// The names are compared ignoring case. Equal names leave the service id to
			// decide the order.
			int result = o1.getName().compareToIgnoreCase(o2.getName());
			if (result != 0) {
				return result;
			}
			// Service ids are compared as text, so if two folders named Trips and trips come from
			// services 3 and 12, the name test gives 0 and "12" sorts before "3".
			return String.valueOf(o1.getServiceId()).compareToIgnoreCase(String.valueOf(o2.getServiceId()));
		}
		
	}
}
