/*
 * Gathers photos across online services. Each monthly folder found by ServiceEventIterator is
 * split into a FileIterator over its own files, and the per-service results feed the orig-time
 * comparison inherited from CrossServiceFileIterator.
 */
package com.fenvilix.torvoza.api.media;

import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.iterator.CrossServiceFileIterator;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.fenvilix.torvoza.api.user.User;

import info.fastpace.utils.iterator.SplitIterator;

import java.util.Iterator;

/**
 * Returns a list of photos sorted on orig time.
 *
 */
public class PhotoIterator extends CrossServiceFileIterator {
	
	public PhotoIterator(User user) {
	}

	@Override
	protected Iterator<AbstractFile> createIterator(FileService fs) {
		Iterator<AbstractFile> it = new CrossServiceEventIterator.ServiceEventIterator(fs);
		
		return new SplitIterator<AbstractFile, AbstractFile>(it) {
			@Override
			protected Iterator<AbstractFile> split(AbstractFile event) {
				// Each folder gets its own FileIterator with no search or filter criteria, sorted
				// by orig time descending.
				return new FileIterator(event, null, SortCriteria.Descending.ORIG_TIME, null);
			}
		};
	}
}
