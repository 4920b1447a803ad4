package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.fs.AbstractFile;

/**
 * Entities that implements this are considered searchable entities
 */
public interface Searchable<E extends Entity> extends FileAggregator<E> {

	/**
	 * Set search criteria that will be applied
	 */
	public void setSearchCriteria(SearchCriteria criteria);

	public static class Util {
		private Util() {
		}

		/**
		 * Does the class support the feature
		 */
		public static boolean equals(Class<? extends Feature> clazz) {
			// Only the exact class matches. A Searchable is not found through
			// FileAggregator.Util.equals either, because that also uses exact matching.
			return clazz.equals(Searchable.class);
		}

		/**
		 * Get the feature the entity supports or null if the entity does not
		 * support the feature
		 * 
		 * @param entity
		 */
		@SuppressWarnings("unchecked")
		public static <E extends Entity> Searchable<E> getFeature(Entity entity) {
			// Unchecked cast. The element type E is not verified here.
			return entity == null ? null : (Searchable<E>) entity.getFeature(Searchable.class);
		}

		/**
		 * Get the feature the entity supports. If the entity does not support
		 * the feature a runtime exception is thrown.
		 * 
		 * @param entity
		 */
		public static <E extends Entity> Searchable<E> validateSupport(Entity entity) {
			Searchable<E> feature = getFeature(entity);
			if (feature == null) {
				throw new RuntimeException("Using Files intent with an entity that does not support "
						+ Searchable.class.getName());
			}
			return feature;
		}

		/**
		 * Element type is fixed to Entity. Forwards the search criteria to the inner feature; the
		 * other calls are forwarded by the base decorator.
		 */
		public static class Decorator<F extends Searchable<Entity>> extends
				FileAggregator.Util.Decorator<Entity, F> implements Searchable<Entity> {

			public Decorator(F inner) {
				super(inner);
			}

			@Override
			public void setSearchCriteria(SearchCriteria criteria) {
				getInner().setSearchCriteria(criteria);
			}

		}

		/**
		 * Searchable implementation
		 */
		public static abstract class SearchableImpl<E extends Entity> extends FileAggregator.Util.FileAggregatorDefault<E> implements Searchable<E> {

			protected SearchCriteria searchCriteria;

			public SearchableImpl() {
			}

			public SearchableImpl(SearchCriteria searchCriteria) {
				// Stored as given, without the file-type filter that setSearchCriteria adds.
				this.searchCriteria = searchCriteria;
			}

			/**
			 * Narrows any criteria to regular files and directories. For example, criteria C
			 * becomes (FILETYPE = REGULAR OR FILETYPE = DIRECTORY) AND C.
			 */
			protected SearchCriteria addFilter(SearchCriteria criteria) {
				return SearchCriteria.OPERATOR.AND.create(
						SearchCriteria.OPERATOR.OR.create(
								SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.REGULAR),
								SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.DIRECTORY)), criteria);
			}

			@Override
			public void setSearchCriteria(SearchCriteria criteria) {
				// Replaces any earlier criteria rather than combining with it.
				searchCriteria = addFilter(criteria);
			}
		}

	}

}
