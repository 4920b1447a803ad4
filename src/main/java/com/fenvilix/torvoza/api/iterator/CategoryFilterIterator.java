/*
 * Keeps, from a file iterator, the files whose category is one of those given to the constructor,
 * testing each file through isAccepted.
 */
package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.iterator.FilterIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CategoryFilterIterator extends FilterIterator<AbstractFile> {
	private List<AbstractFile.Category> categories;
	
	public CategoryFilterIterator(Iterator<AbstractFile> it, AbstractFile.Category... categories) {
		super(it);
		this.categories = Arrays.asList(categories);
	}
	
	@Override
	protected boolean isAccepted(AbstractFile af) {
		// Matching uses List.contains, so it goes by equals; with no categories given, no file is
		// accepted.
		return categories.contains(af.getCategory());
	}
}
