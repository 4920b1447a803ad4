/*
 * Merges several entity iterators into one through ParallelIteratorDefault.
 */
package com.fenvilix.torvoza.api.iterator;

import com.fenvilix.torvoza.api.entity.Entity;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.iterator.ParallelIterator;

import java.util.Iterator;
import java.util.List;

public class ParallelEntityIterator<E extends Entity> extends ParallelIterator.ParallelIteratorDefault<E> {

	public ParallelEntityIterator(List<? extends Iterator<E>> its) {
		// The comparator is EntityNameComparator wrapped in ComparatorReverse, so entities are
		// compared by name in reversed order.
		super(its, new ComparatorDecorator.Util.ComparatorReverse<>(new Entity.Util.EntityNameComparator<>()));
	}

}
