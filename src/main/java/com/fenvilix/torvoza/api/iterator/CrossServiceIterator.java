package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.fs.ServiceUtil;

import info.fastpace.utils.iterator.ParallelIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for aggregating values from multiple services and presenting them in 
 * a single ordered list.
 */
public abstract class CrossServiceIterator<E> extends ParallelIterator<E> {
	
	/**
	 * Creates the list of iterators, one for each service
	 * that is online when this is called.
	 */
	@Override
	protected List<? extends Iterator<E>> createIterators() {
		// Offline services are already dropped, and the list is empty if listing fails, so there
		// may be no iterators at all.
		List<FileService> services = ServiceUtil.getOnlineFileServices();
		List<Iterator<E>> list = new LinkedList<Iterator<E>>();
		for(FileService fs: services) {
			// Adds one iterator per service, in the order the services were listed.
			list.add(createIterator(fs));
		}
		return list;
	}
	
	/**
	 * Returns an iterator for a given file service.
	 * @param fs the File service
	 * @return an iterator of type E
	 */
	protected abstract Iterator<E> createIterator(FileService fs);
}
