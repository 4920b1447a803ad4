/*
 * Search screen that shows its results with the songs list binder from SongsListActivity.
 */
package com.torvoza.android.search.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.music.ui.SongsListActivity;

public class SearchActivitySongs extends SearchActivity {

    @Override
    protected Binder<Entity> createBinder() {
        return new SongsListActivity.SongsListBinder<Entity>() {

            @Override
            protected Class<? extends SearchActivity> getSearchActivityClass() {
                return SearchActivitySongs.class;
            }
        };
    }

}
