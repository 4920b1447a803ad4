/*
 * Adapts an ObservableList to the list data model: count, lookup and removal go straight to the
 * list, and a collection listener turns every post event into a data set change notification for
 * registered observers.
 */
package com.torvoza.android.list;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.ObservableList;

public class AndroidListDataInMemory<T> extends AndroidListDataBase<T> {
	public AndroidListDataInMemory(ObservableList<T> observableList) {
		this.observableList = observableList;
		collectionListener = new CollectionListener<T>() {
			@Override
			public void pre(CollectionEvent<T> event) {
			}

			@Override
			public void post(CollectionEvent<T> event) {
				mDataSetObservable.notifyChanged();
			}
		};
		observableList.addCollectionListener(collectionListener);
	}

	private final ObservableList<T> observableList;
	private CollectionListener<T> collectionListener;

	@Override
	public int getCount() {
		return observableList.size();
	}

	@Override
	public T getItem(int position) {
		return observableList.get(position);
	}

	@Override
	public void remove(T element) {
		observableList.remove(element);
	}

	/**
	 * Does nothing here; observers hear only of changes that the list itself reports.
	 */
	@Override
	public void update(T element) {
	}
}
