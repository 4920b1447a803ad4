/*
 * Wraps one snapshot file for the snapshot list. It reports no entity id, and getFeature hands out
 * only the delete feature of the wrapped file.
 */
package com.torvoza.android.pref.ui;

import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.fs.OwnerFile;

class SnapshotEntity extends EntityDecorator<OwnerFile> {

	private static final long serialVersionUID = 4434816720919088563L;

	public SnapshotEntity(OwnerFile inner) {
		super(inner);
	}

	@Override
	public OwnerFile getInner() {
		return super.getInner();
	};
	
	@Override
	public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
		return null;
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> clazz) {
		// Every feature class except DeleteFeature gets null.
		if (!DeleteFeature.Util.equals(clazz)) {
			return null;
		}
		
		return super.getFeature(clazz);
	}
}
