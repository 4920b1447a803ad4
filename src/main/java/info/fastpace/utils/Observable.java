package info.fastpace.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds observers and notifies them synchronously in the calling thread. Observers may be added
 * and removed from any thread, also from inside their own update.
 */
public class Observable<T> {

	private final List<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();

	public Observable() {
	}

	public void addObserver(Observer<T> observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	/**
	 * Removes by identity.
	 *
	 * @return true if the observer was registered
	 */
	public boolean removeObserver(Observer<T> observer) {
		synchronized (observers) {
			for (int i = 0; i < observers.size(); i++) {
				if (observers.get(i) == observer) {
					observers.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	public void clearObservers() {
		synchronized (observers) {
			observers.clear();
		}
	}

	/**
	 * @return a copy of the registered observers
	 */
	public Collection<Observer<T>> getObservers() {
		return new ArrayList<Observer<T>>(observers);
	}

	/**
	 * Calls every observer registered when this starts. An exception thrown by one observer is
	 * logged and the others are still called.
	 */
	public void notifyObservers(T arg) {
		for (Observer<T> observer : observers) {
			try {
				observer.update(arg);
			} catch (RuntimeException e) {
				Config.getLog().e("Observer failed: " + observer, e);
			}
		}
	}
}
