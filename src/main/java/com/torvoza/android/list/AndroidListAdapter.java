package com.torvoza.android.list;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torvoza.android.list.ListDataAdapter.Binder;

/**
 * An {@link android.widget.ListAdapter ListAdapter} implementation on top of {@link AndroidListData}
 * using {@link Binder} in order to fill up the result view
 * 
 * 
 * @param <T>
 */
public class AndroidListAdapter<T> extends BaseAdapter {

	/**
	 * The data model owns the observers; this adapter keeps no observer list of its own.
	 */
	private final AndroidListData<T> androidListData;
	private Binder<T> binder;
    private Context context;

	public AndroidListAdapter(Context context, AndroidListData<T> elementsListData,
			Binder<T> elementBinder) {
		this.androidListData = elementsListData;
		this.binder = elementBinder;
        this.context = context;
	}

	/**
	 * Observers are registered on the model, not on BaseAdapter, so changes to the model reach the
	 * list view directly.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		androidListData.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		androidListData.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return androidListData.getCount();
	}

	@Override
	public T getItem(int position) {
		return androidListData.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id is not stable across inserts or removals.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // While the activity is finishing, a recycled row is returned unbound; without one the
        // row is still bound.
        if ((context != null) && (context instanceof Activity)) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() && convertView != null) {
                return convertView;
            }
        }
        // The parent must be an AbsListView, otherwise this cast throws ClassCastException.
        AbsListView listView = (AbsListView) parent;
		int first = listView.getFirstVisiblePosition();
		if(position==0 && first>10 && convertView==null){
			// when scrolled far down and no view is recycled, position 0 is bound here
			if(convertView==null)
			{
				T item = androidListData.getItem(position);
				convertView = binder.bind( item, convertView, parent);
			}
		}else{
			T item = androidListData.getItem(position);
			convertView = binder.bind( item, convertView, parent);
		}
		return convertView;
	}
	
	public AndroidListData<T> getAndroidListData() {
		return androidListData;
	}

	public Binder<T> getBinder() {
		return binder;
	}

	/**
	 * This goes through the model because observers are registered there, and BaseAdapter's own
	 * list of observers stays empty.
	 */
	public void notifyDataSetChanged() {
		androidListData.notifyDataSetChanged();
	}

}
