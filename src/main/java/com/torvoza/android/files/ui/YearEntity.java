/*
 * A minimal entity that carries only a display name, which is fixed at construction, and reports
 * no entity id because getEntityId returns null.
 */
package com.torvoza.android.files.ui;

import com.fenvilix.torvoza.api.entity.Entity;
import com.fenvilix.torvoza.api.entity.EntityBase;

class YearEntity extends EntityBase {
	
	private static final long serialVersionUID = 1269448264216088089L;
	
	private String name;

	public YearEntity(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Entity.Id getEntityId() {
		return null;
	}

}
