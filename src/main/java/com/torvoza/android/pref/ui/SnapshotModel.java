/*
 * Wraps a device model folder whose name has the form "<type>_<model>", and shows only the model
 * part as its name. getFeature passes delete and refresh through to the wrapped folder. For a
 * FileAggregator request, it builds a new aggregator over the folder's children, newest first,
 * each wrapped in a SnapshotEntity. Sort and filter settings on that aggregator are ignored.
 */
package com.torvoza.android.pref.ui;

import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.DeleteFeature;
import com.fenvilix.torvoza.api.entity.EntityDecorator;
import com.fenvilix.torvoza.api.entity.Feature;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.FileProvider;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.iterator.FileIterator;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.SplitIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class SnapshotModel extends EntityDecorator<OwnerFile> {

	private static final long serialVersionUID = 4434816720919088563L;
	
	public SnapshotModel(OwnerFile inner) {
		super(inner);
	}
	
	public String getModelName() {
		// The split is at the first underscore. For "iPhone_Work_Phone", the model is "Work_Phone"
		// and the type is "iPhone". With no underscore, indexOf gives -1, so the model is the
		// whole name.
		int modelIndex = super.getName().indexOf('_');
		String model = super.getName().substring(modelIndex + 1);
		return model;
	}
	
	public String getModelType() {
		int modelIndex = super.getName().indexOf('_');
		// With no underscore, substring(0, -1) throws StringIndexOutOfBoundsException, so callers
		// have to handle that case.
		String deviceType = super.getName().substring(0, modelIndex);
		return deviceType;
	}
	
	@Override
	public String getName() {
		return getModelName();
	}
	
	@Override
	public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
		return null;
	}
	
	@Override
	public Feature getFeature(Class<? extends Feature> clazz) {
		if (DeleteFeature.Util.equals(clazz) || Refresh.Util.equals(clazz)) {
			return super.getFeature(clazz);
		}
		
		if (FileAggregator.Util.equals(clazz)) {
			// Each FileAggregator request gets a new aggregator object. Its lists always read the
			// folder again.
			FileAggregator<SnapshotEntity> fileAggregator = new FileAggregator<SnapshotEntity>() {
				
				@Override
				public ObservableList<SnapshotEntity> createObservableList() {
					return new DataList<SnapshotEntity>(createFileIterator());
				}
				
				@Override
				public boolean isNewIterableRefreshesData() {
					return true;
				}
				
				@Override
				public boolean isSortCriteriaSupported() {
					return false;
				}
				
				@Override
				public void setSortCriteria(SortCriteria sortCriteria) {
				}
				
				@Override
				public void setFilterCriteria(FilterCriteria filterCriteria) {
				}
				
				@Override
				public Iterator<SnapshotEntity> createFileIterator() {
					// The wrapped file is cast to FileProvider, so the folder must implement it.
					// Children come in descending ORIG_TIME order.
					final FileIterator fileIterator = new FileIterator((FileProvider) getInner(), null, SortCriteria.Descending.ORIG_TIME, null);
					return new SplitIterator<AbstractFile, SnapshotEntity>(fileIterator) {
						@Override
						protected Iterator<SnapshotEntity> split(AbstractFile element) {
							final SnapshotEntity entity = new SnapshotEntity((OwnerFile)element);
							final List<SnapshotEntity> entities = Arrays.asList(entity);
							return entities.iterator();
						}
					};
				}
			};
			
			return fileAggregator;
		}
		
		// Any other feature class gets null.
		return null;
	}
}
