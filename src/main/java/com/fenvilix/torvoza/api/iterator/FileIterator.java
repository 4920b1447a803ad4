/*
 * Fetches files from one FileProvider a page at a time, passing the same search, sort and filter
 * criteria to every listFiles call made by getPage.
 */
package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileProvider;

import info.fastpace.utils.Config;
import info.fastpace.utils.iterator.PagingIterator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FileIterator extends PagingIterator<AbstractFile> implements Iterator<AbstractFile> {
	private SearchCriteria searchcrit;
	private FilterCriteria filtercrit;
	private SortCriteria sortcrit;
	private FileProvider file;
	
	public FileIterator(FileProvider f, SearchCriteria sc, SortCriteria s, FilterCriteria fc) {
		file=f;
		searchcrit=sc;
		sortcrit=s;
		filtercrit=fc;
	}
	
	@Override
	protected List<AbstractFile> getPage(int i, int pagesize) {
		List<AbstractFile> files;
		// Any exception from listFiles is logged and replaced by an empty page, so the caller
		// iterating over files never sees the exception.
		try {
			files = file.listFiles(i, pagesize, searchcrit, sortcrit, filtercrit);
		} catch (Exception e) {
			files = new LinkedList<AbstractFile>();
			Config.getLog().e("", e);
		}
		return files;
	}
}
