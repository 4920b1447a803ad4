/*
 * Decorates any entity so that its FileAggregator listing keeps only entries that are themselves
 * aggregators; all other features pass through unchanged. Its Id wraps the inner entity's Id.
 * Rebuilding from that Id wraps the rebuilt inner entity again, so the filter survives the round
 * trip through the Id.
 */
package com.torvoza.android.files.functionality;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

public class FolderOnlyProviderEntity extends EntityDecorator<Entity> {

    private static final long serialVersionUID = -2129442908399081016L;

    public FolderOnlyProviderEntity(Entity inner) {
        super(inner);
    }

    @Override
    public Entity.Id getEntityId() {
        return new FolderOnlyProviderEntity.Id(getInner().getEntityId());
    }

    @Override
    public Entity getInner() {
        return super.getInner();
    }

    @Override
    public Feature getFeature(Class<? extends Feature> type) {
        Feature ret;
        if (FileAggregator.Util.equals(type)) {
            @SuppressWarnings("unchecked")
            FileAggregator<Entity> inner = (FileAggregator<Entity>) super.getFeature(type);
            ret = new FolderOnlyFileAggregator(inner);
        } else {
            ret = super.getFeature(type);
        }
        return ret;
    }

    public static class Id extends EntityDecorator.Id {

        public Id(Entity.Id innerId) {
            super(innerId);
        }

        private static final long serialVersionUID = 2204290893182091941L;

        @Override
        public Entity buildEntity() throws IOException, TorvozaException {

            // Rebuilds the inner entity through the parent Id, then puts this decorator back
            // around it.
            return new FolderOnlyProviderEntity(super.buildEntity());
        }
    }

}
