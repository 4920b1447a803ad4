/*
 * Shows and hides two loading indicators, one for the whole screen and one at the list footer,
 * based on an AndroidListData and a database init flag. bind finds both views and registers a
 * data-set observer that runs resetLoading on each change. Once the data reports that loading is
 * done, the observer is removed and both indicators are hidden. Scroll callbacks show the footer
 * while database init is unfinished and the main indicator is hidden, and unbind removes the
 * observer and drops the data reference.
 */
package com.torvoza.android.base.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.db.VisualsDbHelper;
import com.torvoza.android.list.AndroidListData;

public class ListFooterBinder {

	private View loadingMain;
	private View loadingFooter;
	private DataSetObserver changeObserver;
	private AndroidListData<?> androidListData;	
	private boolean isfinishloading = false;


	public void bind(View mainView, AndroidListData<?> androidListData) {
		this.androidListData = androidListData;
		loadingMain = mainView.findViewById(R.id.loading_main);
		loadingFooter = mainView.findViewById(R.id.loading_footer);
		registerLoadingFooter();
	}

	/**
	 * @return the loadingFooter
	 */
	public View getLoadingFooter() {
		return loadingFooter;
	}

	/**
	 * @return the loadingMain
	 */
	public View getLoadingMain() {
		return loadingMain;
	}

	protected void registerLoadingFooter() {

		// If either view is missing, nothing is registered and changeObserver stays null.
		if (loadingFooter == null || loadingMain == null)
			return;
		// The footer starts hidden; only onScroll shows it.
		loadingFooter.setVisibility(View.GONE);
		changeObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// A stale observer detaches itself instead of updating the views
				if (changeObserver != this) {
					androidListData.unregisterDataSetObserver(this);
				} else {
					resetLoading();
				}
			}
		};
		androidListData.registerDataSetObserver(changeObserver);
		// Applies the current state at once instead of waiting for the first change.
		resetLoading();
	}

	public void resetLoading() {
		System.out.println("resetLoading..." + androidListData.getCount());
		// The main indicator is visible only while the list has zero items.
		loadingMain.setVisibility((androidListData.getCount() == 0) ? View.VISIBLE
				: View.GONE);
		if (androidListData.isLoadingDone()) {
			System.out.println("pogo isloadingdone" + androidListData.getCount());
			// After loading is done this binder receives no further changes, so both views stay
			// hidden.
			androidListData.unregisterDataSetObserver(changeObserver);
			
			loadingFooter.setVisibility(View.GONE);
			loadingMain.setVisibility(View.GONE);
		}
	}

	public void unbind() {
		if (changeObserver != null) {
			androidListData.unregisterDataSetObserver(changeObserver);
		}
		// Both references are cleared, so resetLoading must not run again until the next bind.
		androidListData = null;
		changeObserver = null;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		System.out.println("VisualsDbHelper.getHelper().getIsInitDone() "+VisualsDbHelper.getHelper().getIsInitDone());
		if (loadingFooter == null || loadingMain == null)
			return;
		// Example: with init not done and the main indicator hidden, the footer shows; once init
		// is done, or while the main indicator is visible, the footer is hidden.
		if(!VisualsDbHelper.getHelper().getIsInitDone() && loadingMain.getVisibility()!=View.VISIBLE) {
			loadingFooter.setVisibility(View.VISIBLE);
		}else {
			loadingFooter.setVisibility(View.GONE);
		}

	}



}
