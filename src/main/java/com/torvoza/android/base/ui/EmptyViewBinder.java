package com.torvoza.android.base.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.list.AndroidListData;
import com.torvoza.android.login.functionality.ConnectionUtils;

/**
 * Watches a list's data and, once loading is done with no items, shows the empty message, or the
 * no-connection message when offline. A non-empty list hides both. The defaults use
 * empty_folder_text, as ListBinder does; subclasses may show their own views instead.
 */
public class EmptyViewBinder {

	private ActivityBase0 activity;
	private View mainView;
	private AndroidListData<?> androidListData;
	private DataSetObserver changeObserver;
	private boolean isInNoConnectionMode = false;

	public void bind(ActivityBase0 activity, View mainView, AndroidListData<?> androidListData) {
		this.activity = activity;
		this.mainView = mainView;
		this.androidListData = androidListData;
		changeObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// A stale observer detaches itself instead of updating the views
				if (changeObserver != this) {
					androidListData.unregisterDataSetObserver(this);
				} else {
					resetEmptyContentView();
				}
			}
		};
		androidListData.registerDataSetObserver(changeObserver);
		resetEmptyContentView();
	}

	public void unbind() {
		if (changeObserver != null) {
			androidListData.unregisterDataSetObserver(changeObserver);
		}
		androidListData = null;
		changeObserver = null;
	}

	/**
	 * Matches the messages to the current data. Does nothing when not bound.
	 */
	public void resetEmptyContentView() {
		if (androidListData == null) {
			return;
		}
		// The options menu depends on whether the list is empty.
		activity.invalidateOptionsMenu();
		// The list counts as empty only after loading finishes, so no message appears while it
		// is still loading.
		if (androidListData.getCount() > 0 || !androidListData.isLoadingDone()) {
			hideNowConnectivityMessage();
			hideEmptyContentMessage();
			isInNoConnectionMode = false;
		} else if (ConnectionUtils.isInetAvailable()) {
			hideNowConnectivityMessage();
			showEmptyContentMessage();
			isInNoConnectionMode = false;
		} else {
			hideEmptyContentMessage();
			showNowConnectivityMessage();
			isInNoConnectionMode = true;
		}
	}

	/**
	 * True while the no-connection message is shown for an empty list.
	 */
	public boolean isInNoConnectionMode() {
		return isInNoConnectionMode;
	}

	public void showEmptyContentMessage() {
		TextView tv = (TextView) mainView.findViewById(R.id.empty_folder_text);
		if (null != tv) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.empty_folder);
		}
	}

	protected void hideEmptyContentMessage() {
		hideEmptyFolderText();
	}

	protected void showNowConnectivityMessage() {
		TextView tv = (TextView) mainView.findViewById(R.id.empty_folder_text);
		if (null != tv) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(com.torvoza.android.R.id.text);
		}
	}

	private void hideNowConnectivityMessage() {
		hideEmptyFolderText();
	}

	private void hideEmptyFolderText() {
		View tv = mainView.findViewById(R.id.empty_folder_text);
		if (null != tv) {
			tv.setVisibility(View.GONE);
		}
	}
}
