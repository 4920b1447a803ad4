/*
 * Presents audio files from the file services as one song list. getFeature returns a searchable
 * feature whose iterator queries each FileService with the audio criterion ANDed into the caller's
 * filter. It merges the per-service results and folds entries with the same title, album and
 * artist into one. A Refresh request gets a feature that does nothing and reports itself as
 * non-blocking, and an upload request goes to the files entity's upload feature.
 */
package com.torvoza.android.music.functionality;

import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileService;
import com.fenvilix.torvoza.api.iterator.CrossServiceIterator;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.fenvilix.torvoza.api.upload.UploadFeature;
import com.torvoza.android.files.functionality.FilesEntity;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.CombineIterator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SongsEntity extends EntitySingleton {

	private static final long serialVersionUID = -1304615212644534917L;

	/**
	 * Passed to the searchable feature and ANDed by addFilter into each caller filter, which keeps
	 * searches limited to audio files.
	 */
	private static final SearchCriteria BASIC_SEARCH_CRITERIA = SearchCriteria.MEDIATYPE.AUDIO;

	/**
	 * Detects sameness only. It returns 0 when title, album and artist all match and -1 otherwise,
	 * even with the arguments swapped, so it defines no ordering. The CombineIterator below gets
	 * it to find duplicate songs.
	 */
	public static class SongComparator implements Comparator<AbstractFile> {

		@Override
		public int compare(AbstractFile lhs, AbstractFile rhs) {
			return lhs.getTitle().equals(rhs.getTitle()) && lhs.getAlbum().equals(rhs.getAlbum())
					&& lhs.getArtist().equals(rhs.getArtist()) ? 0 : -1;
		}
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Feature getFeature(Class<? extends Feature> wantedFeature) {
		// Searchable and FileAggregator requests share one implementation, and each call builds a
		// new instance.
		if (Searchable.Util.equals(wantedFeature) || FileAggregator.Util.equals(wantedFeature)) {
			return new Searchable.Util.SearchableImpl<AbstractFile>(BASIC_SEARCH_CRITERIA) {
				@Override
				public boolean isNewIterableRefreshesData() {
					return true;
				}

				@Override
				public CombineIterator<AbstractFile, AbstractFile> createFileIterator() {
					CrossServiceIterator<AbstractFile> crossServiceAlbumIterator = new CrossServiceIterator<AbstractFile>() {
						@Override
						protected Iterator<AbstractFile> createIterator(FileService fs) {
							// Creates one FileIterator per service over its searchable provider,
							// using this feature's searchCriteria and current sort criteria. The
							// last argument is null.
							return new FileIterator(fs.getAsSearchableFileProvider(), searchCriteria, getSortCriteria(), null);
						}

						@Override
						protected Comparator<AbstractFile> createComparator() {
							// The per-service streams are compared by entity name with the result
							// reversed.
							return new ComparatorDecorator.Util.ComparatorReverse<AbstractFile>(new Entity.Util.EntityNameComparator<AbstractFile>());
						}
					};
					CombineIterator<AbstractFile, AbstractFile> combineIterator = new CombineIterator<AbstractFile, AbstractFile>(
							crossServiceAlbumIterator) {
						@Override
						protected Comparator<AbstractFile> createComparator() {
							return new SongComparator();
						}

						@Override
						protected AbstractFile combine(List<AbstractFile> combinedElements) {
							// When several entries count as the same song, the first is kept and
							// the rest are dropped, so the same track found on two services shows
							// once.
							return combinedElements.get(0);
						}

					};
					return combineIterator;
				}

				@Override
				protected SearchCriteria addFilter(SearchCriteria searchCriteria) {
					// For example, a title filter reaches the base class as AUDIO AND title.
					return super.addFilter(SearchCriteria.OPERATOR.AND.create(SongsEntity.BASIC_SEARCH_CRITERIA, searchCriteria));
				}
			};
		} else if (Refresh.Util.equals(wantedFeature)) {
			// Every method is empty or constant, so a refresh request returns at once without
			// reloading anything.
			return new Refresh() {

				@Override
				public void refresh(Observer<?> observer) {

				}

				@Override
				public boolean isRefreshBlocking() {
					return false;
				}

				@Override
				public void cancel() {
				}
			};
		} else if (UploadFeature.Util.equals(wantedFeature)) {
			// Uploads from the song list use the same feature as the files entity.
			return UploadFeature.Util.getFeature(FilesEntity.GET());
		}
		return super.getFeature(wantedFeature);
	}
}
