/*
 * Stands for one item, such as an album, that several services hold under the same name. It keeps
 * those services' entries as a list. Name and getAbstractFile come from the first entry, so the
 * list must not be empty, or get(0) throws. Its FileAggregator merges the file streams of all
 * entries into one stream and lists a song once even if it appears in several entries.
 */
package com.torvoza.android.music.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;

import info.fastpace.utils.ComparatorDecorator;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.CombineIterator;
import info.fastpace.utils.iterator.ParallelIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class JointAlbum extends EntityBase implements Entity {

    private static final long serialVersionUID = 34122283242090750L;

    /**
     * Holds the list passed to the constructor, and that list is used as given.
     */
    private List<AbstractFile> combinedElements;

    protected JointAlbum(List<AbstractFile> file) {
        this.combinedElements = file;
    }

    @Override
    public String getName() {
        // With entries from two services, the name is the first entry's name; the entries were
        // grouped because their names compare equal.
        return getAbstractFile().getName();
    }

    @Override
    public Feature getFeature(Class<? extends Feature> featureClass) {
        final Feature feature;
        if (FileAggregator.Util.equals(featureClass))
            feature = new FileAggregator.Util.FileAggregatorDefault<AbstractFile>() {
                @Override
                public Iterator<AbstractFile> createFileIterator() {

                    List<Iterator<AbstractFile>> combined = new ArrayList<Iterator<AbstractFile>>();
                    for (AbstractFile file : combinedElements) {
                        // Each entry supplies its own FileAggregator, so the merged stream draws
                        // from every service that holds the item.
                        FileAggregator<AbstractFile> aggregator = FileAggregator.Util.getFeature(file);
                        combined.add(aggregator.createFileIterator());
                    }

                    ComparatorDecorator.Util.ComparatorReverse<AbstractFile> comparator = new ComparatorDecorator.Util.ComparatorReverse<AbstractFile>(
                            new Entity.Util.EntityNameComparator<AbstractFile>());

                    // ParallelIterator reads all the entry streams together and orders them with
                    // the reversed name comparator. Equal songs therefore arrive next to each
                    // other for CombineIterator.
                    Iterator<AbstractFile> songs = new ParallelIterator.ParallelIteratorDefault<AbstractFile>(combined, comparator);
                    // Songs that appear in more than one of the merged albums are listed once
                    return new CombineIterator<AbstractFile, AbstractFile>(songs) {

                        @Override
                        protected Comparator<AbstractFile> createComparator() {
                            return new SongsEntity.SongComparator();
                        }

                        @Override
                        protected AbstractFile combine(List<AbstractFile> combinedElements) {
                            // Songs that SongComparator treats as equal collapse to the first one
                            // seen; for example, the same track from two services yields one song.
                            return combinedElements.get(0);
                        }
                    };
                }
            };
        else if (Refresh.Util.equals(featureClass))
            feature = new Refresh() {

                @Override
                public boolean isRefreshBlocking() {
                    // Non-blocking with empty refresh and cancel, so a refresh request returns at
                    // once.
                    return false;
                }

                @Override
                public void refresh(Observer<?> observer) {

                }

                @Override
                public void cancel() {
                }
            };
        else
            feature = super.getFeature(featureClass);
        return feature;
    }

    public AbstractFile getAbstractFile() {
        return this.combinedElements.get(0);
    }

    @Override
    public Entity.Id getEntityId() {
        // Returns null; the joined item has no id of its own, so it cannot be rebuilt from an id.
        return null;
    }

}
