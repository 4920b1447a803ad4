package com.torvoza.android.list;

import android.view.View;
import android.view.ViewGroup;

import com.torvoza.android.Application;

import info.fastpace.utils.Observer;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds items whose display data V is produced asynchronously. Results are cached per item under
 * SoftReferences, so memory pressure can drop them. Items are map keys and need consistent equals
 * and hashCode.
 */
public abstract class BackgroundBinder<T, V> implements
		ListDataAdapter.Binder<T> {
	/**
	 * In milliseconds: a failed item is not converted again for 10 seconds.
	 */
	private static final int FAIL_RETRY_INTERVAL = 10000;
	private final HashMap<T, SoftReference<V>> backgroundData = new HashMap<T, SoftReference<V>>();
	private final Map<T, Long> failedData = new ConcurrentHashMap<T, Long>();
	/**
	 * Together with views this forms a two-way index between items and their views. These are
	 * plain HashMaps, touched from bind and from runnables posted to the UI thread.
	 */
	private final HashMap<T, Set<View>> dataToViews = new HashMap<T, Set<View>>();
	private final HashMap<View, T> views = new HashMap<View, T>();

	@Override
	public final View bind(final T item, final View view, ViewGroup viewGroup) {
		Set<View> dataViews = dataToViews.get(item);
		if (dataViews == null) {
			dataViews = new HashSet<View>();
			dataToViews.put(item, dataViews);
		}
		dataViews.add(view);

		// A recycled view bound to a different item is detached from the old one. If that item is
		// left with no views, its conversion is stopped.
		T old = views.put(view, item);
		// item must not be null.
		if (!item.equals(old)) {
			removeViewOfItem(old, view);
		}
		SoftReference<V> ref = backgroundData.get(item);
		V converted = ref==null? null:ref.get();
		if (converted != null) {
			bindConverted(item, converted, view);
		} else {
			// A cleared soft reference is dropped, so the item is converted again.
			if (ref != null) {
				backgroundData.remove(item);
			}
			final Long lastFailTime = failedData.get(item);
			if (lastFailTime != null) {
				// Within the interval a failure result is bound instead of retrying. Example: a
				// failure at t=0 and a bind at 9000 ms gets null; a bind at 10000 ms starts a new
				// conversion.
				if ((System.currentTimeMillis() - lastFailTime) < FAIL_RETRY_INTERVAL) {
					bindConverted(item, converted, view);
					return view;
				}
				failedData.remove(item);
			}
			// The observer captures this view. The view may show another item by the time the
			// result arrives, and bindConverted checks for that.
			Observer<V> observer = new Observer<V>() {
				@Override
				public void update(V result) {
					bindConverted(item, result, view);
				}

			};
			convertAsync(item, observer);
		}
		return view;
	}

	/**
	 * Create a new background task to load the converted value of the T data
	 * item. This method is called when there is no background data cached which
	 * can be immediately used. When the underlying conversion mechanism
	 * provides a listener interface, the observer can be register with it and
	 * wait for the converted value. In case the conversion depends on internet
	 * connection and is using unstable network, make sure to update the
	 * observer with <code>null</code> in case of exception, otherwise the
	 * framework can't know to revoke and retry the conversion in the future If
	 * you do not use an listener interface, it's possible to create a new
	 * background thread, wait for the conversion result, switch to UI thread
	 * and notify the observer by its
	 * {@link info.fastpace.utils.Observer#update(Object)} method
	 * 
	 * @param item
	 *            - The item to be asynchronously converted
	 * @param observer
	 *            - The observer to be notified on done/exception
	 */
	protected abstract void convertAsync(T item, Observer<V> observer);

	/**
	 * Bind the result of {@link #convertAsync(Object, Observer)} to
	 * the given view. This binder has an internal cache of the data. The view
	 * will get notified with the new value only in case it still being associate
	 * with the item this converted value belongs too
	 * 
	 * @param convertedValue
	 *            - The result of the reading operation
	 * @param view
	 *            - The view to be updated with it
	 */
	protected abstract void bindConverted(V convertedValue, View view);

	/**
	 * Runs on the UI thread. A non-null value is cached whether or not it is drawn. A null value
	 * records the failure time. The value is drawn only if the view still maps to this item.
	 */
	private void bindConverted(final T item, final V value, final View view) {
		Application.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				View view2 = view;
				T itemOfView = views.get(view2);
				// This can stop the conversion when the view was the item's last one.
				removeViewOfItem(item, view);
				if (!item.equals(itemOfView)) {
					view2 = null;
				} else {
					// The mapping is dropped once the value is delivered; the next bind of this
					// view registers it again.
					views.remove(view2);
				}
				if (value == null && !failedData.containsKey(item)) {
					failedData.put(item, System.currentTimeMillis());
				}
				if(value!=null)
				{
					backgroundData.put(item, new SoftReference<V>(value));
				}
				if (view2 != null) {
					bindConverted(value, view2);
				}
			}
		});
	}

	/**
	 * Does nothing when the item has no registered views. Removing an item's last view calls
	 * stopConversion.
	 */
	protected void removeViewOfItem(T item, View view) {
		Set<View> dataViews = dataToViews.get(item);
		if (dataViews != null) {
			dataViews.remove(view);
			if (dataViews.isEmpty()) {
				dataToViews.remove(item);
				stopConversion(item);
			}
		}
	}

	/**
	 * Notify the binder that the background conversion can be stopped. After
	 * calling this method, all the conversion related resource can be released.
	 * <p>
	 * Be aware that there is no way of calling the binder back and expecting
	 * the same converting value even if the client will pass the same data
	 * later. The binder will simply run the convertion once again and will bind
	 * the result the destination view.
	 * </P>
	 * <p>
	 * This method is called from the UI thread.
	 * </p>
	 * 
	 * @param item
	 *            - The item passed to {@link #convertAsync(Object, Observer)} once the
	 *            background task was requested
	 */
	protected abstract void stopConversion(T item);

}
