package info.fastpace.utils.iterator;

import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.Config;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.Thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A list filled from an iterator in a background thread, element by element, each added as a
 * normal change so listeners see it. When the iterator is used up (or fails) doneLoading() turns
 * true and listeners get one more pre/post pair with a null event.
 * <p>
 * Loading starts on first use (a listener added, or the list read), so a listener added right
 * after construction sees every change.
 */
public class DataList<T> extends ObservableList<T> {

	private final Object loadLock = new Object();
	private final AtomicBoolean loadStarted = new AtomicBoolean();
	private final Iterator<? extends T> source;
	private volatile boolean doneLoading;

	/**
	 * @param source may be null, which gives an empty list
	 */
	public DataList(Iterator<? extends T> source) {
		super(new ArrayList<T>());
		this.source = source;
	}

	private void startLoading() {
		if (loadStarted.compareAndSet(false, true)) {
			Thread.runInNewThread(new Runnable() {
				@Override
				public void run() {
					load(source);
				}
			});
		}
	}

	@Override
	public void addCollectionListener(CollectionListener<T> listener) {
		super.addCollectionListener(listener);
		startLoading();
	}

	@Override
	public int size() {
		startLoading();
		return super.size();
	}

	@Override
	public T get(int index) {
		startLoading();
		return super.get(index);
	}

	@Override
	public boolean isEmpty() {
		startLoading();
		return super.isEmpty();
	}

	private void load(Iterator<? extends T> source) {
		try {
			if (source != null) {
				while (source.hasNext()) {
					add(source.next());
					synchronized (loadLock) {
						loadLock.notifyAll();
					}
				}
			}
		} catch (Throwable t) {
			Config.getLog().e("Loading list failed", t);
		} finally {
			synchronized (loadLock) {
				doneLoading = true;
				loadLock.notifyAll();
			}
			firePre(null);
			firePost(null);
		}
	}

	public boolean doneLoading() {
		startLoading();
		return doneLoading;
	}

	/**
	 * Waits, when it reaches the loaded end, until the next element is loaded or loading is done.
	 */
	@Override
	public Iterator<T> iterator() {
		startLoading();
		return new Iterator<T>() {
			private int index;

			@Override
			public boolean hasNext() {
				synchronized (loadLock) {
					while (index >= size() && !doneLoading) {
						try {
							loadLock.wait();
						} catch (InterruptedException e) {
							java.lang.Thread.currentThread().interrupt();
							return false;
						}
					}
				}
				return index < size();
			}

			@Override
			public T next() {
				if (!hasNext()) throw new NoSuchElementException();
				return get(index++);
			}

			@Override
			public void remove() {
				DataList.this.remove(--index);
			}
		};
	}
}
