package com.torvoza.android.list;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Convenient base class for implementing an {@link AndroidListData} performing all the operations
 * on the observers related methods
 * 
 * 
 * @param <T>
 */
public abstract class AndroidListDataBase<T> implements AndroidListData<T> {

	/**
	 * A dataset observer based on Android list views for getting notified about
	 * model related changes
	 */
	protected final DataSetObservable mDataSetObservable = new DataSetObservable() {
		// Null or unregistered observers are ignored here, where DataSetObservable's default
		// throws for both.
		@Override
		public void unregisterObserver(DataSetObserver observer) {
			if (observer == null)
				return;

			// This uses the same lock the base class holds while registering and notifying.
			synchronized (mObservers) {
				mObservers.remove(observer);
			}
		}
	};
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	/**
	 * Data counts as fully loaded unless a subclass says otherwise.
	 */
	@Override
	public boolean isLoadingDone() {
		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}
}
