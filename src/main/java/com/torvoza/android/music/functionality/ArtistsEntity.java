/*
 * Presents the artists from every file service as one searchable entity. getFeature handles the
 * requests. For Searchable or FileAggregator it returns a search object limited to artist items.
 * That object's iterator queries each FileService, merges the results into one stream, and joins
 * same-name artists into a JointAlbum. Refresh requests finish at once without doing any work,
 * uploads use the files entity's feature, and other requests go to EntitySingleton.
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

public class ArtistsEntity extends EntitySingleton {
    private static final long serialVersionUID = -1304615212644534917L;

    /**
     * This criterion is ANDed into every search, so only artist items come back.
     */
    private static final SearchCriteria BASIC_SEARCH_CRITERIA = SearchCriteria.FILETYPE.equalTo(AbstractFile.TYPE.ARTIST);

    @Override
    public String getName() {
        // Returns null; this entity has no display name of its own.
        return null;
    }

    @Override
    public Feature getFeature(Class<? extends Feature> featureClass) {
        // Searchable and FileAggregator share one implementation, so listing and searching artists
        // use the same iterator.
        if (Searchable.Util.equals(featureClass) || FileAggregator.Util.equals(featureClass))
            return new Searchable.Util.SearchableImpl<Entity>(BASIC_SEARCH_CRITERIA) {
                @Override
                public boolean isNewIterableRefreshesData() {
                    return true;
                }

                @Override
                public CombineIterator<Entity, AbstractFile> createFileIterator() {
                    // One FileIterator is built per FileService from the current search and sort
                    // criteria. The reversed name comparator orders how the per-service streams
                    // are merged.
                    CrossServiceIterator<AbstractFile> crossServiceAlbumIterator = new CrossServiceIterator<AbstractFile>() {
                        @Override
                        protected Iterator<AbstractFile> createIterator(final FileService service) {
                            return new FileIterator(service.getAsSearchableFileProvider(), searchCriteria,
                                    getSortCriteria(), null);
                        }

                        @Override
                        protected Comparator<AbstractFile> createComparator() {
                            return new ComparatorDecorator.Util.ComparatorReverse<AbstractFile>(new Entity.Util.EntityNameComparator<AbstractFile>());
                        }
                    };
                    // Entries with the same name from different services are merged into one
                    return new CombineIterator<Entity, AbstractFile>(crossServiceAlbumIterator) {

                        @Override
                        protected Comparator<AbstractFile> createComparator() {
                            return new Entity.Util.EntityNameComparator<AbstractFile>();
                        }

                        @Override
                        protected Entity combine(List<AbstractFile> combinedElements) {
                            // Artist groups reuse JointAlbum, which takes its name from the first
                            // item and merges the members' files.
                            Entity entity = new JointAlbum(combinedElements);
                            return entity;
                        }
                    };
                }

                @Override
                protected SearchCriteria addFilter(SearchCriteria search) {
                    // A caller's filter becomes ARTIST AND filter, which keeps the artist
                    // restriction in place.
                    return SearchCriteria.OPERATOR.AND.create(BASIC_SEARCH_CRITERIA, search);
                }
            };
        else if (Refresh.Util.equals(featureClass))
            return new Refresh() {
                @Override
                public boolean isRefreshBlocking() {
                    return false;
                }

                @Override
                public void refresh(Observer<?> observer) {

                }

                @Override
                public void cancel() {
                }
            };
        else if (UploadFeature.Util.equals(featureClass))
            return UploadFeature.Util.getFeature(FilesEntity.GET());
        return super.getFeature(featureClass);
    }

}
