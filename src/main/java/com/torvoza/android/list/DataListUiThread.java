/*
 * Keeps a copy of a shared ObservableList whose changes are applied only on the thread that
 * created it. Writes go to the wrapped list, and its post events are replayed onto the copy
 * through a Handler, so reads see the copy and may lag behind a write just made. The constructor
 * copies the initial contents, and pre holds event sources until that copy is done. detach cuts
 * the link and empties the copy.
 */
package com.torvoza.android.list;

import android.os.Handler;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.ListEvent;
import info.fastpace.utils.ObservableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

public class DataListUiThread<T> extends ObservableList<T> implements CollectionListener<T> {
	private final CountDownLatch lock = new CountDownLatch(1);
	/**
	 * Created without a Looper argument, the Handler binds to the constructing thread's Looper, so
	 * that thread must have one.
	 */
	private Handler handler = new Handler();
	private ObservableList<T> observableList;

	public DataListUiThread(ObservableList<T> observableList) {
		super(new ArrayList<T>());
		this.observableList = observableList;
		// Registering before copying means changes that arrive during the copy are held in pre by
		// the latch.
		observableList.addCollectionListener(this);
		int initSize = observableList.size();
		for (int i = 0; i < initSize; ++i) {
			T item = observableList.get(i);
			super.add(item);
		}
		lock.countDown();
	}

	@Override
	public void pre(CollectionEvent<T> event) {
		// Interrupts are swallowed and the wait is retried, so pre returns only after the
		// constructor counts down.
		while (true) {
			try {
				lock.await();
				return;
			} catch (InterruptedException e) {
			}
		}

	}

	@Override
	public void post(final CollectionEvent<T> event) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (event == null)
					return;
				CollectionEvent.Operation operation = event.getOperation();
				switch (operation) {
				case CLEAR: {
					DataListUiThread.super.clear();
					break;
				}
				case ADD: {
					if (event instanceof ListEvent) {
						@SuppressWarnings("unchecked")
						// Java doesn't know it is always ListEvent<T>, even if
						// compiles
						ListEvent<T> listEvent = (ListEvent<T>) event;
						DataListUiThread.super.addAll(listEvent.getIndex(), listEvent.getElements());
					} else {
						DataListUiThread.super.addAll(event.getElements());
					}
					break;
				}
				case REMOVE: {
					int index;
					if (event instanceof ListEvent) {
						@SuppressWarnings("unchecked")
						ListEvent<T> listEvent = (ListEvent<T>) event;
						index = listEvent.getIndex();
						DataListUiThread.super.remove(index);
					} else {
						DataListUiThread.super.removeAll(event.getElements());
					}
					break;
				}
				case UPDATE: {
					ListEvent<T> listEvent = (ListEvent<T>) event;
					DataListUiThread.super.set(listEvent.getIndex(), event.getElement());
					break;
				}
				}
			}
		};
		// Each event becomes one queued runnable, so the copy applies changes in the order they
		// were posted.
		handler.post(runnable);
	}

	@Override
	public T get(int location) {
		try {
			observableList.get(location);
		} catch (Exception e) {
			// ignore
		}
		return super.get(location);
	}

	@Override
	public void add(int location, T elem) {
		observableList.add(location, elem);
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> c) {
		return observableList.addAll(location, c);
	}

	@Override
	public T remove(int location) {
		return observableList.remove(location);
	}

	@Override
	public T set(int location, T elem) {
		return observableList.set(location, elem);
	}

	@Override
	public boolean add(T elem) {
		return observableList.add(elem);
	}

	@Override
	public boolean addAll(Collection<? extends T> elems) {
		return observableList.addAll(elems);
	}

	@Override
	public void clear() {
		observableList.clear();
	}

	@Override
	public boolean remove(Object e) {
		return observableList.remove(e);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return observableList.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return observableList.retainAll(c);
	}

	public void detach() {
		observableList.removeCollectionListener(this);
		// A fresh empty list takes the place of the wrapped one, so later writes through this
		// object no longer reach it; removing pending callbacks drops events not yet applied.
		observableList = new ObservableList<T>(new ArrayList<T>());
		handler.removeCallbacksAndMessages(null);
		super.clear();
	}
}
