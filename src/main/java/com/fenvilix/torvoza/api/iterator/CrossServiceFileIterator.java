package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.fs.AbstractFile;

import java.util.Comparator;

/**
 * Base class for aggregating AbstractFiles from multiple services and presenting them in
 * a single ordered list.  A comparator for Abstract files compares by orig time.
 *
 */
public abstract class CrossServiceFileIterator extends CrossServiceIterator<AbstractFile> {

	@Override
	protected Comparator<AbstractFile> createComparator() {
		return new AbstractFileDateComparator();
	}
	
 	/**
 	 * Orders files by ascending orig time. The long difference is reduced to -1, 0 or 1 because
 	 * casting it to int could lose its sign.
 	 */
 	public static class AbstractFileDateComparator implements Comparator<AbstractFile>{
		@Override
		public int compare(AbstractFile arg0, AbstractFile arg1) {
			long res = arg0.getOrigtime() - arg1.getOrigtime();
			if (res == 0)
				return 0;
			return  res < 0 ? -1 : 1;
		}
	}
 	
}
