package com.fenvilix.torvoza.api.fs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of files, together with the total count of files in the container
 * this list belongs to.
 */
public class FilesList extends ArrayList<AbstractFile> {

	private static final long serialVersionUID = -6472917190469453618L;

	private boolean more;

	private int totalcount;

	/**
	 * totalcount is the caller-reported count for the whole container, not the size of this list.
	 */
	public FilesList(int totalcount) {
		this.totalcount = totalcount;
	}

	/**
	 * Stores in more whether anything was added, so adding an empty list sets more to false.
	 */
	boolean addAll(List<AbstractFile> all) {
	    more = super.addAll(all);
        return more;
    }

	/**
	 * Returns file with a given name from the list
	 * 
	 * @param name
	 *            file name
	 * @return {@link AbstractFile} with a given name, or null if there is none
	 */
	public AbstractFile getFile(String name) {
		Iterator<AbstractFile> iter = iterator();
		while (iter.hasNext()) {
			AbstractFile f = iter.next();
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}


	/**
	 * Get the total count value
	 * 
	 * @return total files count in the underlying container
	 */
	public int getTotalcount() {
		return totalcount;
	}

	/**
	 * Returns whether the last addAll call added any files
	 */
	public boolean hasMore() {
	    return more;
    }

}
