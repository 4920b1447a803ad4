package com.torvoza.android.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.torvoza.android.files.ui.TabFragment;

/**
 * Shows one action bar tab's fragment, found in the activity's FragmentManager by its tag or
 * created on first selection. Without a parent it fills the activity's content; with a parent
 * TabFragment it goes into the container that holds the parent, and the parent is told of the
 * selection.
 */
public class TabListener implements ActionBar.TabListener {

	private final Activity activity;
	private final TabFragment<?> parent;
	private final String tag;
	private final Class<? extends Fragment> fragmentClass;

	public TabListener(Activity activity, TabFragment<?> parent, String tag, Class<? extends Fragment> fragmentClass) {
		this.activity = activity;
		this.parent = parent;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		if (fragment == null) {
			fragment = Fragment.instantiate(activity, fragmentClass.getName());
			final int containerId = parent == null ? android.R.id.content : parent.getId();
			ft.add(containerId, fragment, tag);
		} else if (fragment.isDetached()) {
			ft.attach(fragment);
		}
		if (parent != null) {
			parent.notifyTabSelected();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		final Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
