/*
 * Wraps an inner entity and forwards name and feature lookups to it, while subclasses supply
 * getEntityId. The nested Id wraps an inner Id and delegates building, equality and hashing to it.
 */
package com.fenvilix.torvoza.api.entity;

import com.fenvilix.torvoza.api.exception.TorvozaException;

import java.io.IOException;

public abstract class EntityDecorator<E extends Entity> implements Entity {

  private static final long serialVersionUID = 7523703194439199470L;

  private E entity;

  public EntityDecorator(E entity) {
    this.entity = entity;
  }

  @Override
  public Feature getFeature(Class<? extends Feature> clazz) {
     // The decorator is checked first, so a subclass that implements a feature interface shadows
     // the inner entity's feature.
     Feature feature = EntityBase.getFeature(clazz, this);
     return feature == null ? getInner().getFeature(clazz) : feature;
  }
  
  protected E getInner() {
		return entity;
	}

  @Override
  public String getName() {
    return entity.getName();
  }

  public static class Id implements Entity.Id {

    private static final long serialVersionUID = 8576506045849715881L;

    private Entity.Id id;
    
    public Id(Entity.Id id) {
    	this.id = id;
    }

    @Override
    public Entity buildEntity() throws IOException, TorvozaException {
      return id.buildEntity();
    }

    @Override
    public boolean equals(Object obj) {
    	// Unwraps another Id before comparing, so a wrapper equals its bare inner Id or another
    	// wrapper of an equal Id.
    	Object otherInner = obj instanceof Id ? ((Id)obj).id : obj;
    	return id.equals(otherInner);
    }

    public Entity.Id getInner() {
			return id;
		}

		@Override
    public int hashCode() {
      return id.hashCode();
    }

  }
}
