package info.fastpace.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A write-through view of another list that tells its listeners of every change. Changes may be
 * made from any thread; the listeners are called on that thread, before (pre) and after (post)
 * the change. Changes are made one at a time. Listeners are called without holding the lock that
 * reads take, so a listener may block a writer while another thread reads the list.
 * <p>
 * Every method works on the wrapped list directly, never through another overridable method of
 * this class, so subclasses may redirect single methods.
 */
public class ObservableList<T> extends AbstractList<T> implements List<T> {

	private final List<T> inner;
	private final List<CollectionListener<T>> listeners = new CopyOnWriteArrayList<CollectionListener<T>>();
	/**
	 * Guards the wrapped list.
	 */
	private final Object readLock = new Object();
	/**
	 * Held for a whole change, listeners included, so changes and their events keep one order.
	 */
	private final Object writeLock = new Object();

	public ObservableList(List<T> inner) {
		this.inner = inner;
	}

	/**
	 * @return the wrapped list itself
	 */
	public List<T> getDecorated() {
		return inner;
	}

	public void addCollectionListener(CollectionListener<T> listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes by identity: a listener may itself be a list, which equals any list of equal content.
	 */
	public void removeCollectionListener(CollectionListener<T> listener) {
		synchronized (listeners) {
			for (int i = 0; i < listeners.size(); i++) {
				if (listeners.get(i) == listener) {
					listeners.remove(i);
					return;
				}
			}
		}
	}

	protected void firePre(CollectionEvent<T> event) {
		for (CollectionListener<T> listener : listeners) {
			listener.pre(event);
		}
	}

	protected void firePost(CollectionEvent<T> event) {
		for (CollectionListener<T> listener : listeners) {
			listener.post(event);
		}
	}

	private static <T> List<T> single(T element) {
		return Collections.singletonList(element);
	}

	@Override
	public T get(int index) {
		synchronized (readLock) {
			return inner.get(index);
		}
	}

	@Override
	public int size() {
		synchronized (readLock) {
			return inner.size();
		}
	}

	@Override
	public boolean isEmpty() {
		synchronized (readLock) {
			return inner.isEmpty();
		}
	}

	@Override
	public boolean contains(Object o) {
		synchronized (readLock) {
			return inner.contains(o);
		}
	}

	@Override
	public int indexOf(Object o) {
		synchronized (readLock) {
			return inner.indexOf(o);
		}
	}

	@Override
	public boolean add(T element) {
		synchronized (writeLock) {
			CollectionEvent<T> event = new CollectionEvent<T>(CollectionEvent.Operation.ADD, single(element));
			firePre(event);
			synchronized (readLock) {
				inner.add(element);
			}
			firePost(event);
			return true;
		}
	}

	@Override
	public void add(int index, T element) {
		synchronized (writeLock) {
			synchronized (readLock) {
				if (index < 0 || index > inner.size()) throw new IndexOutOfBoundsException("Index: " + index);
			}
			ListEvent<T> event = new ListEvent<T>(CollectionEvent.Operation.ADD, index, single(element));
			firePre(event);
			synchronized (readLock) {
				inner.add(index, element);
			}
			firePost(event);
		}
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		List<T> elements = new ArrayList<T>(c);
		if (elements.isEmpty()) return false;
		synchronized (writeLock) {
			CollectionEvent<T> event = new CollectionEvent<T>(CollectionEvent.Operation.ADD, elements);
			firePre(event);
			synchronized (readLock) {
				inner.addAll(elements);
			}
			firePost(event);
			return true;
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		List<T> elements = new ArrayList<T>(c);
		synchronized (writeLock) {
			synchronized (readLock) {
				if (index < 0 || index > inner.size()) throw new IndexOutOfBoundsException("Index: " + index);
			}
			if (elements.isEmpty()) return false;
			ListEvent<T> event = new ListEvent<T>(CollectionEvent.Operation.ADD, index, elements);
			firePre(event);
			synchronized (readLock) {
				inner.addAll(index, elements);
			}
			firePost(event);
			return true;
		}
	}

	@Override
	public T remove(int index) {
		synchronized (writeLock) {
			T element;
			synchronized (readLock) {
				element = inner.get(index);
			}
			ListEvent<T> event = new ListEvent<T>(CollectionEvent.Operation.REMOVE, index, single(element));
			firePre(event);
			synchronized (readLock) {
				inner.remove(index);
			}
			firePost(event);
			return element;
		}
	}

	@Override
	public boolean remove(Object o) {
		synchronized (writeLock) {
			int index;
			T element;
			synchronized (readLock) {
				index = inner.indexOf(o);
				if (index < 0) return false;
				element = inner.get(index);
			}
			ListEvent<T> event = new ListEvent<T>(CollectionEvent.Operation.REMOVE, index, single(element));
			firePre(event);
			synchronized (readLock) {
				inner.remove(index);
			}
			firePost(event);
			return true;
		}
	}

	@Override
	public T set(int index, T element) {
		synchronized (writeLock) {
			synchronized (readLock) {
				inner.get(index);
			}
			ListEvent<T> event = new ListEvent<T>(CollectionEvent.Operation.UPDATE, index, single(element));
			firePre(event);
			T old;
			synchronized (readLock) {
				old = inner.set(index, element);
			}
			firePost(event);
			return old;
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return removeWhere(c, true);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return removeWhere(c, false);
	}

	private boolean removeWhere(Collection<?> c, boolean contained) {
		synchronized (writeLock) {
			List<T> removed = new ArrayList<T>();
			synchronized (readLock) {
				for (T element : inner) {
					if (c.contains(element) == contained) removed.add(element);
				}
			}
			if (removed.isEmpty()) return false;
			CollectionEvent<T> event = new CollectionEvent<T>(CollectionEvent.Operation.REMOVE, removed);
			firePre(event);
			synchronized (readLock) {
				if (contained) {
					inner.removeAll(c);
				} else {
					inner.retainAll(c);
				}
			}
			firePost(event);
			return true;
		}
	}

	@Override
	public void clear() {
		synchronized (writeLock) {
			List<T> removed;
			synchronized (readLock) {
				removed = new ArrayList<T>(inner);
			}
			CollectionEvent<T> event = new CollectionEvent<T>(CollectionEvent.Operation.CLEAR, removed);
			firePre(event);
			synchronized (readLock) {
				inner.clear();
			}
			firePost(event);
		}
	}
}
