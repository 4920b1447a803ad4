/*
 * Shows the results of a system search as an entity screen. The entity that the base activity
 * builds from the intent is wrapped so that its name is the query text. Its Searchable feature
 * filters by file names that contain that query. A later search delivered to the same activity
 * swaps the query in the existing wrapper and rebinds, rather than building a new entity.
 */
package com.torvoza.android.search.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.fenvilix.torvoza.api.SearchCriteria;
import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.entity.Searchable;
import com.torvoza.android.base.ui.BinderBase;
import com.torvoza.android.base.ui.EntityActivity;

import info.fastpace.utils.Observer;

public class SearchActivity extends EntityActivity<Entity> {

    @Override
    protected void onCreateSpecific(Bundle savedInstanceState) {
        super.onCreateSpecific(savedInstanceState);
        // Assertions run only when they are enabled for the process, so this line records, rather
        // than enforces, that the activity starts with ACTION_SEARCH.
        assert Intent.ACTION_SEARCH.equals(getIntent().getAction());
    }

    @Override
    protected Entity createEntity() {
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        final Bundle bundle = getIntent().getBundleExtra(SearchManager.APP_DATA);
        // The APP_DATA bundle is merged into the intent's own extras before super.createEntity
        // runs, so any extras that call reads from getIntent() include the data sent with the
        // search.
        getIntent().putExtras(bundle);
        Entity entity = super.createEntity();
        if (entity != null)
            entity = new EntityDecoratorImpl(entity, query);
        return entity;
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String query = intent.getStringExtra(SearchManager.QUERY);
        // The cast holds only if createEntity returned a non-null entity, which it then wrapped in
        // EntityDecoratorImpl.
        EntityDecoratorImpl entity = (EntityDecoratorImpl) getEntity();
        entity.setQuery(query);

        getBinder().setEntity(entity);
        getBinder().rebind();
    }

    @Override
    public BinderBase<Entity> getBinder() {
        return (BinderBase<Entity>) super.getBinder();
    }

    private static class EntityDecoratorImpl extends EntityDecorator<Entity> {
        private static final long serialVersionUID = 1252753392018041514L;
        private String query;

        public EntityDecoratorImpl(Entity entity, String query) {
            super(entity);
            this.query = query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public String getName() {
            return query;
        }

        @Override
        public Feature getFeature(Class<? extends Feature> featureType) {
            Feature feature = null;
            if (Searchable.Util.equals(featureType) || FileAggregator.Util.equals(featureType)) {
                Searchable feat = (Searchable) super.getFeature(Searchable.class);
                feat.setSearchCriteria(SearchCriteria.NAME.fileNameContains(query));
                feature = feat;
            } else if (Refresh.Util.equals(featureType))
                feature = new Refresh() {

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
            return feature;
        }

        @Override
        public Entity.Id getEntityId() {
            return getInner().getEntityId();
        }
    }

}
