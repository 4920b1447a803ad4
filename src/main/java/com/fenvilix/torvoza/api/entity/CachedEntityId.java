package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

/**
 * Id that caches the Entity. The Entity is built from the inner Id at the
 * first request if it was not given, and returned later instead of building
 * it again.
 */
public class CachedEntityId extends EntityDecorator.Id {

    private static final long serialVersionUID = -317451164155138424L;
    /**
     * Transient, so it is null after deserialization and the first buildEntity call rebuilds it
     * from the inner Id.
     */
    private transient Entity entity;

    public CachedEntityId(Entity entity, Entity.Id id) {
	super(id);
	this.entity = entity;
    }

    @Override
    public Entity buildEntity() throws IOException, TorvozaException {
	if (entity == null) {
	    entity = super.buildEntity();
	}
	return entity;
    }

    /**
     * Returns null until an entity was given or buildEntity has run.
     */
    public Entity getCachedEntity() {
	return entity;
    }
}
