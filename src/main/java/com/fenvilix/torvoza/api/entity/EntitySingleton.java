/*
 * Lets an entity act as its own Id: building and getEntityId both return this instance, and
 * identity is based on the concrete class.
 */
package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

/**
 * Entity may implement this in case only a single instance of entity
 * is possible
 */
public abstract class EntitySingleton extends EntityBase implements
		Entity.Id {

	private static final long serialVersionUID = -3849984932507797553L;

	@Override
	public Entity buildEntity() throws IOException, TorvozaException {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any two instances of the same concrete class are equal, which matches hashCode using the
		// class hash.
		if (obj != null && getClass() == obj.getClass()) {
			return true;
		}
		return false;
	}

	@Override
	public Entity.Id getEntityId() {
		return this;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
