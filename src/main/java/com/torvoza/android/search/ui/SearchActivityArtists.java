/*
 * Search screen that shows its results through a ListBinderEntity list binder.
 */
package com.torvoza.android.search.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.list.ListBinderEntity;

public class SearchActivityArtists extends SearchActivity {

    @Override
    protected Binder<Entity> createBinder() {
        return new ListBinderEntity<Entity, Entity>() {

            @Override
            protected Class<? extends SearchActivity> getSearchActivityClass() {
                return SearchActivityArtists.class;
            }
        };
    }

}
