/*
 * Base class for fragments whose content is split across action-bar tabs. Each subclass defines
 * its tabs as title and fragment-class pairs, and each tab's fragment is found by a tag equal to
 * its class name. After a state restore, onActivityCreated removes the restored tab fragments. If
 * the hosting MenuActivity's last fragment tag is not this class, it also removes the first tab's
 * fragment and adds no tabs. selectedTabIndex, updated through notifyTabSelected, is reselected
 * whenever the tabs are rebuilt, including when the fragment is shown again. When the view is
 * destroyed, all tab fragments are removed unless the activity is finishing.
 */
package com.torvoza.android.files.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Pair;

import com.fenvilix.torvoza.api.entity.Entity;
import com.torvoza.android.base.ui.EntityFragment;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.TabListener;

import java.util.List;

public abstract class TabFragment<T extends Entity> extends EntityFragment<T> {


	/**
	 * Position in the tab list. It survives hide and show but is not written to the saved bundle,
	 * so after recreation it starts again at 0.
	 */
	private int selectedTabIndex = 0;
	
	@Override
	protected boolean isInTab() {
		return true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			List<Pair<String, Class<? extends Fragment>>> tabDefs = getTabDefinition();
			// Starts at 1: the first tab's fragment is kept here and removed below only when this
			// fragment was not the last one shown.
			for (int i = 1; i < tabDefs.size(); i++) {
				Fragment fragment = getFragmentManager().findFragmentByTag(tabDefs.get(i).second.getName());
				if (fragment != null)
					fragmentTransaction.remove(fragment);				
			}
			fragmentTransaction.commit();
			
			Activity a = getActivity();
			if (a instanceof MenuActivity) {
				MenuActivity activity = (MenuActivity) a; 
				String lastFragTag = activity.getLastFragTag();
				if (!getClass().getName().equals(lastFragTag)) {
					Fragment fragment = getFragmentManager().findFragmentByTag(tabDefs.get(0).second.getName());
					if (fragment != null) {
						fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.remove(fragment);
						fragmentTransaction.commit();
					}
					return;
				}
			}
		}

		addTabs();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a marker entry in the saved bundle; this class never reads its value back.
		outState.putBoolean("A", true);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		// Removal is skipped while the activity is finishing. Allowing state loss lets the commit
		// run after state was saved, and any failure is logged rather than thrown.
		if (!getActivity().isFinishing()) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.disallowAddToBackStack();
		
			List<Pair<String, Class<? extends Fragment>>> tabDefinition = getTabDefinition();
			for(Pair<String, Class<? extends Fragment>> currenttab :tabDefinition){
				
				Fragment fragment = (getFragmentManager().findFragmentByTag(currenttab.second.getName()));
				if (fragment != null){
					fragmentTransaction.remove(fragment);
				}
	 		}
			try {
				fragmentTransaction.commitAllowingStateLoss();
			} catch (Exception e) {
				Log.e("", e);
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			addTabs();
		}
	}
	
	private void addTabs() {
		ActionBar actionBar = getActivity().getActionBar();
		// Clearing first keeps repeated calls, such as from onHiddenChanged, from adding duplicate
		// tabs.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayOptions(8, ActionBar.DISPLAY_SHOW_TITLE);
		List<Pair<String, Class<? extends Fragment>>> tabDefinition = getTabDefinition();
		int tabIndex = selectedTabIndex;
		for(Pair<String, Class<? extends Fragment>> currenttab :tabDefinition){
			ActionBar.Tab tab = actionBar.newTab();
			// The receiver chain runs before the arguments, so tab.getTag() already returns the
			// class name that the other methods pass to findFragmentByTag.
			actionBar.addTab(tab.setText(currenttab.first)
					.setTag(currenttab.second.getName())
					.setTabListener(new TabListener(this.getActivity(), this, tab.getTag().toString(), currenttab.second)));
			
			
			
		}
		// selectedTabIndex must be below the tab count, or getTabAt fails.
		ActionBar.Tab tab = actionBar.getTabAt(tabIndex);
		actionBar.selectTab(tab);
	}
	
	public void notifyTabSelected() {
		// This may be called after detach, in which case the stored index stays unchanged.
		if (this.getActivity() == null)
			return;
		
		ActionBar actionBar = getActivity().getActionBar();
		selectedTabIndex = actionBar.getSelectedNavigationIndex();
	}
	
	protected abstract List<Pair<String, Class<? extends Fragment>>> getTabDefinition();
	
}
