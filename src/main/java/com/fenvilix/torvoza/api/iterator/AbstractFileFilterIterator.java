/*
 * Turns a stream of entities into one of AbstractFiles by having split map each element to an
 * iterator over that element alone.
 */
package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.iterator.SplitIterator;

import java.util.Arrays;
import java.util.Iterator;

public class AbstractFileFilterIterator extends SplitIterator<Entity, AbstractFile> {

	public AbstractFileFilterIterator(Iterator<? extends Entity> it) {
		super(it);
	}

	@Override
	protected Iterator<AbstractFile> split(Entity n) {
		// Any entity that is not an AbstractFile, including null, yields null instead of an
		// iterator.
		if (n instanceof AbstractFile) {
			return Arrays.asList((AbstractFile)n).iterator();
		} else {
			return null;
		}
	}

}
