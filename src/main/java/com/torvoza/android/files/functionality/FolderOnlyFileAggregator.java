/*
 * Narrows another FileAggregator's listing to entities that themselves offer a FileAggregator
 * feature, dropping entries that have none. The filter runs as the wrapped iterator is consumed,
 * not in advance.
 */
package com.torvoza.android.files.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.FileAggregator;

import info.fastpace.utils.iterator.FilterIterator;

import java.util.Iterator;

class FolderOnlyFileAggregator extends FileAggregator.Util.DecoratorSimple {

    public FolderOnlyFileAggregator(FileAggregator<Entity> feature) {
        super(feature) ;
    }

    @Override
    public Iterator<Entity> createFileIterator() {

        Iterator<Entity> inner = super.createFileIterator();
        Iterator<Entity> ret = new FilterIterator<Entity>(inner) {
            @Override
            protected boolean isAccepted(Entity file) {
                // An entry is kept only when it can itself be listed as an aggregator.
                FileAggregator<Entity> fileAggregator = FileAggregator.Util.getFeature(file);
                return fileAggregator != null;
            }

        };
        return ret;
    }

}
