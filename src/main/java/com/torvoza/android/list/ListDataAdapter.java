/*
 * Feeds an ObservableList into an Android list view: each row is inflated from one layout resource
 * and filled by a pluggable Binder. A collection listener requests a redraw on the UI thread after
 * every change to the list, and setItems moves that listener from the old list to the new one. The
 * Binder interface also carries small decorator and no-op helpers.
 */
package com.torvoza.android.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torvoza.android.util.Application;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.Decorator;
import info.fastpace.utils.ObservableList;

import java.util.ArrayList;
import java.util.List;

public class ListDataAdapter<T> extends BaseAdapter {

	protected final int listItemRes;
	/**
	 * The default binder leaves the inflated row untouched until setBinder supplies another.
	 */
	protected Binder<T> binder = new Binder<T>() {

		@Override
		public View bind(T data, View view, ViewGroup dad) {
			return view;
		}
	};
	private ObservableList<T> items;
	protected LayoutInflater inflater;

	private CollectionListener<T> changesObserver = new CollectionListener<T>() {

		@Override
		public void pre(CollectionEvent<T> event) {
		}

		@Override
		public void post(CollectionEvent<T> event) {
			// A null event is ignored; otherwise the refresh is handed to the UI thread, so
			// notifyDataSetChanged runs there whatever thread changed the list.
			if (event != null)
				Application.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
		}
	};

	public ListDataAdapter(Context ctx, final int listItemRes,
			ObservableList<T> items) {
		this.listItemRes = listItemRes;
		this.inflater = LayoutInflater.from(ctx);
		setItems(items);
	}

	public void setItems(ObservableList<T> items) {
		// Detaching from the previous list stops it from refreshing this adapter after the swap.
		if (this.items != null)
			this.items.removeCollectionListener(changesObserver);
		
		// Null is replaced by an empty list, so getCount and getItem always have a list to read.
		if(items==null) items = new ObservableList<T>( new ArrayList<T>());
		
		this.items = items;
		this.items.addCollectionListener(changesObserver);
		notifyDataSetChanged();
	}

	public ListDataAdapter(Context ctx, final int listItemRes) {
		this(ctx, listItemRes, new ObservableList<T>(new ArrayList<T>()));
	}

	@Override
	public View getView(int position, View view, ViewGroup dad) {
		if (view == null) {
			view = (View) inflater.inflate(listItemRes, dad, false);
		}
		Context context = view.getContext();
		if ((context != null) && (context instanceof Activity)) {
			Activity activity = (Activity) context;
			// While the activity is finishing, the row is returned without binding.
			if (activity.isFinishing()) {
				return view;
			}
		}
		T item = getItem(position);
		// The binder's return value is not used; the row passed in is the one returned.
		binder.bind(item, view, dad);
		return view;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public interface Binder<T> {

		public View bind(T data, View view, ViewGroup dad);

		public static class Util {
			private Util() {
			}

			public static class BinderDecorator<T, B extends Binder<T>>
					extends Decorator<B> implements Binder<T> {

				public BinderDecorator(B inner) {
					super(inner);
				}

				@Override
				public View bind(T data, View view, ViewGroup dad) {
					return getInner().bind(data, view, dad);
				}
			}

			public static class BinderDecoratorSimple<T> extends
					BinderDecorator<T, Binder<T>> {
				public BinderDecoratorSimple(Binder<T> inner) {
					super(inner);
				}
			}

			public static class BinderEmpty<T> implements Binder<T> {

				/**
				 * Kept for subclasses; bind itself leaves the row unchanged.
				 */
				protected final Activity activity;

				public BinderEmpty(Activity activity) {
					this.activity = activity;
				}

				@Override
				public View bind(T data, View view, ViewGroup dad) {
					return view;
				}
			}
		}

	}

	public void setBinder(Binder<T> binder) {
		this.binder = binder;
	}

	public List<T> getItems() {
		return items;
	}
}
