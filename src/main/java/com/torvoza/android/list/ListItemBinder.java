/*
 * Fills a standard row layout by looking up five child views by fixed ids and handing each, with
 * the item, to its own hook; every hook does nothing by default, so subclasses override only the
 * parts their row shows.
 */
package com.torvoza.android.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;

public abstract class ListItemBinder<T> implements ListDataAdapter.Binder<T> {

	@Override
	public View bind(final T content, View view, final ViewGroup dad) {		
		// If the layout lacks an id, findViewById returns null and the hook receives null.
		ImageView mainImage = (ImageView) view.findViewById(R.id.list_item_image);
		bindMainImage(content, mainImage);

		TextView primary = (TextView) view.findViewById(R.id.list_item_primary);
		bindPrimaryText(content, primary);

		TextView secondary = (TextView) view.findViewById(R.id.text_secondary);
		bindSecondaryText(content, secondary);

		ImageView action = (ImageView) view.findViewById(R.id.list_item_action);
		bindActionImage(content, action);
		
		View secondAction = (View)view.findViewById(R.id.list_item_action_2);
		bindAction2(content, secondAction);

		// The same view is returned, so this binder never replaces the row.
		return view;
	}

	protected void bindMainImage(T content, ImageView mainImage) {
		// empty default implementation
	}

	protected void bindPrimaryText(T content, TextView primary) {
		// empty default implementation
	}

	protected void bindSecondaryText(T content, TextView secondary) {
		// empty default implementation
	}

	protected void bindActionImage(T content, ImageView action) {
		// empty default implementation
	}

	protected void bindAction2(T content, View action) {
		// empty default implementation
	}

}
