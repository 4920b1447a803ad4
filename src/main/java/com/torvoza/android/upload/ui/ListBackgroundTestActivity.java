/*
 * Shows a UploadsStatusTest entity as a list whose rows display Integer items as their decimal
 * text. The outer list binder supplies a per-row binder that sets only the primary text. getIntent
 * re-wraps whatever intent started the activity in the nested Intent type so it can be returned
 * with that type.
 */
package com.torvoza.android.upload.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.torvoza.android.base.ui.ActivityBase;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.ListBinderBase;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;

public class ListBackgroundTestActivity extends ActivityBase<UploadsStatusTest> {
	
	@Override
	protected Binder<UploadsStatusTest> createBinder() {
		return new ListBinderBase<UploadsStatusTest, Integer>() {
			@Override
			protected com.torvoza.android.list.ListDataAdapter.Binder<Integer> createBinder() {
				ListDataAdapter.Binder<Integer> binder = new ListItemBinder<Integer>() {
					@Override
					protected void bindPrimaryText(Integer item, TextView view) {
						view.setText(item.toString());
					}
					
				};
				return binder;
			}
		};
	}
	
	@Override
	protected void onCreateSpecific(Bundle savedInstanceState) {
		super.onCreateSpecific(savedInstanceState);
	}
	
	@Override
	protected UploadsStatusTest createEntity() {
		return new UploadsStatusTest();
	}
	
	@Override
	public Intent getIntent() {
		// Wraps only once: after setIntent the stored intent already has the nested type, so later
		// calls skip this step.
		if (!(getOriginalIntent() instanceof Intent)) {
			setIntent(new Intent(getOriginalIntent()));
		}
		return (Intent) getOriginalIntent();
	}
	
	/**
	 * Typed intent for this activity; the public constructor targets ListBackgroundTestActivity,
	 * the protected one wraps an existing intent.
	 */
	public static class Intent extends ActivityBase.Intent<UploadsStatusTest> {
		protected Intent(android.content.Intent intent) {
			super(intent);
		}
		
		public Intent(Context packageContext) {
			super(packageContext, null, null, ListBackgroundTestActivity.class);
		}
	}
	
}
