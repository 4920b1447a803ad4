/*
 * Lists the device models found by SnapshotModelCollection. Tapping one opens
 * SnapshotChooserActivity for that model. A collection listener on the loaded list watches for
 * loading to finish with exactly one model. In that case it opens that model directly and finishes
 * this activity 100 ms later. Each row shows an icon chosen by device type and the model name,
 * with the secondary text hidden.
 */
package com.torvoza.android.pref.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.Application;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.list.ListBinderEntity;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;

import info.fastpace.utils.CollectionEvent;
import info.fastpace.utils.CollectionListener;
import info.fastpace.utils.ObservableList;
import info.fastpace.utils.iterator.DataList;

public class SnapshotModelChooserActivity extends EntityActivity<SnapshotModelCollection> {
			

	public static class Intent extends EntityActivity.Intent<SnapshotModelCollection> {
		public Intent(Context ctx) {
			super(ctx, null, null, SnapshotModelChooserActivity.class);
		}

		private Intent(android.content.Intent delegate) {
			super(delegate);
		}
	}
			

	@Override
	protected SnapshotModelCollection createEntity() {
		return new SnapshotModelCollection();
	}
	
	@Override
	protected Binder<SnapshotModelCollection> createBinder() {
		return new ListBinderEntity<SnapshotModelCollection, SnapshotModel>() {
			@Override
			protected AdapterView.OnItemClickListener createItemClickListener() {
				return new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SnapshotModel entity = getListBinderAdapter().getDataList().get(position);
						final SnapshotChooserActivity.Intent intent = new SnapshotChooserActivity.Intent(SnapshotModelChooserActivity.this, entity);
						SnapshotModelChooserActivity.this.startActivity(intent);
					}
				};
			}
			
			@Override
			protected ListDataAdapter.Binder<SnapshotModel> createBinder() {
				return new ListItemBinder<SnapshotModel>() {
					@Override
					public View bind(SnapshotModel item, View view, ViewGroup parent) {
						View itemView = super.bind(item, view, parent);
						// Hiding the secondary view after super.bind overrides the base binder, on
						// new rows and recycled ones alike.
						itemView.findViewById(R.id.list_item_secondary).setVisibility(View.GONE);
						return itemView;
					}
					
					@Override
					protected void bindMainImage(SnapshotModel matItem, ImageView v) {
						v.setVisibility(View.VISIBLE);
						String deviceType;
						try {
							deviceType = matItem.getModelType();
						} catch (StringIndexOutOfBoundsException e) {
							// A model folder name without an underscore has no type part.
							deviceType = "";
						}

						// The default icon applies unless the type matches "iPhone" or "iPad"
						// exactly, with the same case. The empty type from the catch above also
						// gets the default.
						int image = com.torvoza.android.R.drawable.autobackup_enable;
						if (deviceType.equals("iPhone")) {
							image = com.torvoza.android.R.drawable.leftnav_backup;
						}
						if (deviceType.equals("iPad")) {
							image = com.torvoza.android.R.drawable.launcher;
						}
						v.setImageResource(image);
					}

					@Override
					protected void bindPrimaryText(SnapshotModel matItem, TextView v) {
						String modelName = matItem.getModelName();
						v.setText(modelName);
					}
				};
			}
			
			@Override
			protected ObservableList<SnapshotModel> createOrigList() {
				// The cast expects the base class to build a DataList. Other list types throw
				// ClassCastException.
				final DataList<SnapshotModel> origList = (DataList<SnapshotModel>) super.createOrigList();
				origList.addCollectionListener(new CollectionListener<SnapshotModel>() {
					@Override
					public void pre(CollectionEvent<SnapshotModel> event) {
					}
					
					@Override
					public void post(CollectionEvent<SnapshotModel> event) {
						// post runs after each change to the list. doneLoading stops a jump while
						// only the first of several models has loaded. The listener is removed
						// first, so later changes, such as a reload, cannot open the snapshot list
						// a second time.
						if (origList.doneLoading() && origList.size() == 1) {
							origList.removeCollectionListener(this);
							
							final SnapshotModel entity = origList.get(0);
							final SnapshotChooserActivity.Intent intent = new SnapshotChooserActivity.Intent(SnapshotModelChooserActivity.this, entity);
							SnapshotModelChooserActivity.this.startActivity(intent);
							
							// The 100 ms delay is posted on the UI thread handler. The chooser
							// then finishes and leaves the back stack, so Back from the snapshot
							// list does not return to a one-item list.
							Application.getUiThreadHandler().postDelayed(new Runnable() {								
								@Override
								public void run() {
									SnapshotModelChooserActivity.this.finish();									
								}
							}, 100);							
						}						
					}
				});				
				return origList;
			}
		};
	}
}
