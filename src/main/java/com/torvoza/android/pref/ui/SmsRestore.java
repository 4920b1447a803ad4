/*
 * Shows the backed-up SMS files as a list entity with a fixed name. createFileIterator waits until
 * the first read to find the SMS backup folder, then walks its files in ascending modification
 * time and wraps each file in one Entity. createObservableList feeds that iterator into a
 * DataList. Filter and sort settings, refresh and cancel do nothing, so the list order is always
 * the folder's modification-time order.
 */
package com.torvoza.android.pref.ui;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.FilterCriteria;
import com.fenvilix.torvoza.api.SortCriteria;
import com.fenvilix.torvoza.api.entity.EntitySingleton;
import com.fenvilix.torvoza.api.entity.FileAggregator;
import com.fenvilix.torvoza.api.entity.Refresh;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.fs.OwnerFile;
import com.fenvilix.torvoza.api.iterator.FileIterator;
import com.torvoza.android.Application;
import com.torvoza.android.util.Log;

import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Observer;
import info.fastpace.utils.iterator.DataList;
import info.fastpace.utils.iterator.LazyInitiatorIterator;
import info.fastpace.utils.iterator.SplitIterator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class SmsRestore extends EntitySingleton implements FileAggregator<Entity>, Refresh {

	private static final long serialVersionUID = 7404840390077106187L;

	@Override
	public String getName() {
		return Application.get().getString(R.string.restore_messages);
	}

	@Override
	public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
		// The singleton object is itself the entity id it reports.
		return this;
	}
	
	@Override
	public LazyInitiatorIterator<Entity> createFileIterator() {
		// The lazy iterator postpones the backup-folder lookup until the list first reads, so
		// building the iterator costs nothing and does no I/O.
		return new LazyInitiatorIterator<Entity>() {
			@Override
			protected Iterator<Entity> createInnerIterator() {
				OwnerFile smsFolder;
				try {
					smsFolder = BackupSMS_MMS.getSmsBackupFolder();
				} catch(Exception e ) {
					Log.e("", e);
					return null;
				}
				final FileIterator smsFolderIterator = new FileIterator(smsFolder, null, SortCriteria.Ascending.MTIME, null);
				
				return new SplitIterator<AbstractFile, Entity>(smsFolderIterator) {
					@Override
					protected Iterator<Entity> split(AbstractFile element) {
						// The cast expects every element the folder iterator yields to be an
						// OwnerFile. Any other AbstractFile throws ClassCastException here.
						final Entity entity = new Entity((OwnerFile)element);
						final List<Entity> entities = Arrays.asList(entity);
						return entities.iterator();
					}
				};
			}
		};
	}

	@Override
	public ObservableList<Entity> createObservableList() {		
		// Each call builds a fresh iterator, so each new list reads the folder again.
		return new DataList<Entity>(createFileIterator());
	}

	@Override
	public boolean isNewIterableRefreshesData() {
		return true;
	}

	@Override
	public void setFilterCriteria(FilterCriteria filterCriteria) {
	}

	@Override
	public void setSortCriteria(SortCriteria sortCriteria) {
	}

	@Override
	public boolean isSortCriteriaSupported() {
		return false;
	}

	@Override
	public boolean isRefreshBlocking() {
		return false;
	}

	@Override
	public void refresh(Observer<?> observer) {
	}

	@Override
	public void cancel() {
	}
}
