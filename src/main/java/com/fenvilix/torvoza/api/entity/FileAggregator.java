package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.iterator.DataList;

import java.util.Iterator;

/**
 * Entities that implement or aggregate this interface contain other entities,
 * which can be iterated, filtered and sorted.
 */
public interface FileAggregator<E> extends Feature {

	/**
	 * Create iterator of entities in the container
	 */
	public Iterator<E> createFileIterator();

	/**
	 * Create ObservableList of entities.
	 * 
	 * @see FileAggregator.Util.Decorator#createObservableList()
	 */
	public ObservableList<E> createObservableList();

	/**
	 * Does calling createFileIterator refreshes the data. Default is true
	 */
	public boolean isNewIterableRefreshesData();

	/**
	 * Is sort criteria supported
	 */
	public boolean isSortCriteriaSupported();

	/**
	 * Set filter criteria.
	 * 
	 * @param criteria
	 */
	public void setFilterCriteria(FilterCriteria criteria);

	/**
	 * Set sort criteria.
	 * 
	 * @param criteria
	 */
	public void setSortCriteria(SortCriteria criteria);

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only an exact class match counts, so a request for Searchable.class does not match
			// here.
			return clazz.equals(FileAggregator.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		public static <E> FileAggregator<E> getFeature(Entity entity) {
			// Unchecked cast. The element type E is not verified, so a wrong E only fails later,
			// when elements are used.
			return entity == null ? null : (FileAggregator<E>) entity.getFeature(FileAggregator.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static <E> FileAggregator<E> validateSupport(Entity entity) {
			FileAggregator<E> feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ FileAggregator.class.getName());
			}
			return feature;
		}

		/**
		 * Forwards every call to the inner aggregator except createObservableList, which is built
		 * locally.
		 */
		public static class Decorator<E extends Entity, F extends FileAggregator<E>> extends info.fastpace.utils.Decorator<F> implements
				FileAggregator<E> {

			public Decorator(F inner) {
				super(inner);
			}

			@Override
			public Iterator<E> createFileIterator() {
				return getInner().createFileIterator();
			}

			/**
			 * By default Data list is created
			 */
			@Override
			public ObservableList<E> createObservableList() {
				// Built from this decorator's own createFileIterator, not the inner's
				// createObservableList. Overriding createFileIterator in a subclass therefore
				// changes the list contents.
				return new DataList<E>(createFileIterator());
			}

			@Override
			public boolean isNewIterableRefreshesData() {
				return getInner().isNewIterableRefreshesData();
			}

			@Override
			public boolean isSortCriteriaSupported() {
				return getInner().isSortCriteriaSupported();
			}

			@Override
			public void setFilterCriteria(FilterCriteria filter) {
				getInner().setFilterCriteria(filter);
			}

			@Override
			public void setSortCriteria(SortCriteria sort) {
				getInner().setSortCriteria(sort);
			}

		}

		/**
		 * Fixes the element type to Entity for callers that do not carry generic parameters.
		 */
		public static class DecoratorSimple extends Decorator<Entity, FileAggregator<Entity>> {

			public DecoratorSimple(FileAggregator<Entity> inner) {
				super(inner);
			}
		}

		/**
		 * Convenience base class that keeps the filter and sort criteria
		 */
		public abstract static class FileAggregatorDefault<E extends Entity> implements FileAggregator<E> {

			/**
			 * Null until setFilterCriteria is called.
			 */
			private FilterCriteria filterCriteria;
			/**
			 * Defaults to ascending by name.
			 */
			private SortCriteria sortCriteria = SortCriteria.Ascending.NAME;

			/**
			 * By default Data list is created
			 */
			@Override
			public ObservableList<E> createObservableList() {
				// Each call wraps a fresh iterator, so each list starts a new iteration.
				return new DataList<E>(createFileIterator());
			}

			public FilterCriteria getFilterCriteria() {
				return filterCriteria;
			}

			public SortCriteria getSortCriteria() {
				return sortCriteria;
			}

			@Override
			public boolean isNewIterableRefreshesData() {
				// By default every new iterator reloads the data.
				return true;
			}

			@Override
			public boolean isSortCriteriaSupported() {
				// Reports false by default, even though setSortCriteria still stores the value.
				return false;
			}

			@Override
			public void setFilterCriteria(FilterCriteria filterCriteria) {
				this.filterCriteria = filterCriteria;
			}

			@Override
			public void setSortCriteria(SortCriteria sortCriteria) {
				this.sortCriteria = sortCriteria;
			}
		}
	}
}
