package com.fenvilix.torvoza.api.fs;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

/**
 * Interface implemented by entities that provide access to a file listing
 */
public interface FileProvider {

	/**
	 * Implementations return a FilesList; in FileHandler, FilesList also carries the server's
	 * total count.
	 */
	public FilesList listFiles(Integer offset, Integer maxCount, SearchCriteria searchCriteria, SortCriteria sortCriteria,
			FilterCriteria filterCriteria) throws IOException, TorvozaException;

}
