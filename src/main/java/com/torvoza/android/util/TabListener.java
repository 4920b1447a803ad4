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
	/**
	 * The fragment this tab showed last. A tab selected while the activity is created adds it in a
	 * transaction that has not run yet, so its tag does not find it then.
	 */
	private Fragment fragment;

	public TabListener(Activity activity, TabFragment<?> parent, String tag, Class<? extends Fragment> fragmentClass) {
		this.activity = activity;
		this.parent = parent;
		this.tag = tag;
		this.fragmentClass = fragmentClass;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		fragment = activity.getFragmentManager().findFragmentByTag(tag);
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
		final Fragment found = activity.getFragmentManager().findFragmentByTag(tag);
		final Fragment fragment = found != null ? found : this.fragment;
		if (fragment != null) {
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
