package com.fenvilix.torvoza.api.entity;

/**
 * Defines base class that can be used for all Entity implementations. If the
 * class implements support interface then the feature is returned otherwise
 * null
 */
public abstract class EntityBase implements Entity {

	private static final long serialVersionUID = -8385180226075915708L;

	/**
	 * Return the feature if the entity supports the interface otherwise return
	 * null.
	 * 
	 * @param clazz
	 * @param entity
	 *            if entity is null return null
	 */
	public static Feature getFeature(Class<? extends Feature> clazz, Entity entity) {
		// isInstance is false for null, so a null entity gives null. Otherwise the entity itself
		// is returned as the feature.
		return clazz.isInstance(entity) ? (Feature) entity : null;
	}

	@Override
	public Feature getFeature(Class<? extends Feature> clazz) {
		// Features are exactly the Feature interfaces this class implements.
		return getFeature(clazz, this);
	}

}
