package com.torvoza.android.login.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page that only shows a layout. The layout id is kept in the arguments, so the system can
 * recreate the page through the no-argument constructor.
 */
public class StaticFragment extends Fragment {

	private static final String LAYOUT_KEY = "layout";

	public StaticFragment() {
	}

	public StaticFragment(int layoutRes) {
		final Bundle args = new Bundle();
		args.putInt(LAYOUT_KEY, layoutRes);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt(LAYOUT_KEY), container, false);
	}
}
