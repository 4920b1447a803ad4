/*
 * Entity that shows the localized Files name and whose Id builds a fresh instance. On
 * deserialization, both the entity and its Id are replaced by the object from
 * BackupDestinationEntity.GET.
 */
package com.torvoza.android;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.torvoza.android.upload.functionality.BackupDestinationEntity;

import java.io.IOException;
import java.io.ObjectStreamException;

/**
 * The special entity for Files
 */
public class FilesEntity extends EntityBase {
    private static final long serialVersionUID = -4214502876952501240L;

    private FilesEntity() {
    }

    /**
     * Java serialization calls this after reading, so a stored FilesEntity comes back as that
     * object rather than as a FilesEntity.
     */
    private Object readResolve() throws ObjectStreamException {
        return BackupDestinationEntity.GET();
    }

    @Override
    public String getName() {
        return Application.get().getString(R.string.files);
    }

    @Override
    public Id getEntityId() {
        // A new Id is created on each call.
        return new Id();
    }
    
    public static class Id implements Entity.Id {
        private static final long serialVersionUID = 2585180046311508550L;

        /**
         * As with the entity, a deserialized Id is replaced by that same object, so it comes back
         * as that object rather than as an Id.
         */
        private Object readResolve() throws ObjectStreamException {
            return BackupDestinationEntity.GET();
        }
        
        @Override
        public Entity buildEntity() throws IOException, TorvozaException {
            return new FilesEntity();
        }
    }
}
