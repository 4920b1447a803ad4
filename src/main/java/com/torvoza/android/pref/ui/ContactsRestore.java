/*
 * Lists the files in the contacts backup folder as Entity items, oldest modification time first,
 * for ContactsRestoreActivity. The iterator is lazy: the folder lookup, which may create the
 * folder, happens only when a list first reads it. Each new list repeats that lookup because
 * isNewIterableRefreshesData returns true.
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

class ContactsRestore extends EntitySingleton implements FileAggregator<Entity>,
		Refresh {

	private static final long serialVersionUID = -4619815077102930953L;

	@Override
	public String getName() {
		return Application.get().getString(R.string.restore_contacts);
	}

	@Override
	public com.fenvilix.torvoza.api.entity.Entity.Id getEntityId() {
		// The singleton serves as its own entity id.
		return this;
	}

	@Override
	public LazyInitiatorIterator<Entity> createFileIterator() {
		return new LazyInitiatorIterator<Entity>() {
			@Override
			protected Iterator<Entity> createInnerIterator() {
				OwnerFile contactsBackupFolder;
				try {
					contactsBackupFolder = BackupContacts.getContactsBackupFolder();
				} catch (Exception e) {
					Log.e("", e);
					return null;
				}
				FileIterator fileIterator = new FileIterator(
						contactsBackupFolder, null,
						SortCriteria.Ascending.MTIME, null);
				return new SplitIterator<AbstractFile, Entity>(fileIterator) {
					@Override
					protected Iterator<Entity> split(AbstractFile val) {
						Entity entity = new Entity((OwnerFile) val);
						return Arrays.asList(entity).iterator();
					}
				};
			}
		};
	}

	@Override
	public ObservableList<Entity> createObservableList() {
		return new DataList<Entity>(createFileIterator());
	}

	@Override
	public boolean isNewIterableRefreshesData() {
		return true;
	}

	/**
	 * Order comes only from the FileIterator's ascending MTIME; sort and filter setters, refresh
	 * and cancel do nothing.
	 */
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
