/*
 * Extends MediaEntity so that its file aggregator iterates with year title entries inserted into
 * the stream. Only the FileAggregator feature is decorated; every other feature comes from the
 * parent unchanged, and the decorator wraps the parent's own file iterator.
 */
package com.torvoza.android.files.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.torvoza.android.files.functionality.MediaEntity;

import info.fastpace.utils.iterator.SplitIterator;

import java.util.Arrays;

class MediaEntityWithTitles extends MediaEntity {

	private static final long serialVersionUID = -1965478005101589743L;

	public Feature getFeature(Class<? extends Feature> featureclass) {
		Feature feature;
		if(FileAggregator.Util.equals(featureclass)) {
			@SuppressWarnings("unchecked")
			FileAggregator<Entity> fileAggregator = (FileAggregator<Entity>) super.getFeature(featureclass);
			return new FileAggregator.Util.Decorator<Entity, FileAggregator<Entity>>(fileAggregator) {
				@Override
				public java.util.Iterator<com.fenvilix.torvoza.api.entity.Entity> createFileIterator() {
					return new SplitIterator<Entity, Entity>(super.createFileIterator()) {
					private String lastShownYear;

					// Inserts a year title entity before the first entity of each year.
					@Override
					protected java.util.Iterator<Entity> split(
							Entity entity) {
						// The year is taken as the last four characters of the entity name, so a
						// name shorter than four characters makes substring throw.
						String year = entity.getName().substring(entity.getName().length() - 4);
						java.util.Iterator<Entity> parts;
						// Only the last shown year is remembered, so a title appears whenever the
						// year changes between consecutive entities: years A, A, B yield title A,
						// item, item, title B, item, and the source must be grouped by year to get
						// one title per year.
						if(year.equals(lastShownYear))
							parts = Arrays.asList(entity).iterator();
						else {
							lastShownYear = year;
							parts = Arrays.asList(new YearEntity(year), entity).iterator();
						}
						return parts;
					}};
				};
			};
		} else {
			feature = super.getFeature(featureclass);
		}
		return feature;
	}

}
