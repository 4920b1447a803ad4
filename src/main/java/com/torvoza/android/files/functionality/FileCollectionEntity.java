/*
 * Singleton entity that lists the current user's file collections under a localized name. Its
 * FileAggregator feature reads the collections from the session's user each time an iterator is
 * requested. Other features come from EntitySingleton.
 */
package com.torvoza.android.files.functionality;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.torvoza.android.Application;

import info.fastpace.utils.Config;

import java.util.Iterator;
import java.util.List;

public class FileCollectionEntity extends EntitySingleton {

    private static final long serialVersionUID = -5820619098034249715L;

    @Override
    public String getName() {
        return Application.get().getString(R.string.file_collections);
    }
    
    @Override
    public Feature getFeature(Class<? extends Feature> type) {
        if(FileAggregator.Util.equals(type)) {
            return new FileAggregator.Util.FileAggregatorDefault<OwnerFile>() {

                @Override
                public Iterator<OwnerFile> createFileIterator() {
                    Iterator<OwnerFile> fileCollections;
                    try {
                        // Goes through SessionProvider on every call, so a session must exist when
                        // the iterator is created.
                        List<OwnerFile> fc = SessionProvider.getSession().getUser().listFilesCollections();
                        fileCollections = fc.iterator();
                    } catch (Exception e) {
                        Config.getLog().e("Should not have happened because the file collections are cached", e);
                        fileCollections = null;
                    }
                    return fileCollections;
                }

                @Override
                public boolean isNewIterableRefreshesData() {
                    // False here means that requesting a new iterator does not itself reload the
                    // collections.
                    return false;
                }
            };
        }
        return super.getFeature(type);
    }
}
