/*
 * Holds the tour pages for a pager, built once in the constructor. There are always two pages,
 * plus a purchase-offer page added last only when the current user is to be offered the unlimited
 * plan. getItem and getCount read from that one list.
 */
package com.torvoza.android.login.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Tour fragment actions
 */
class TourFragmentAdapter extends FragmentPagerAdapter {
	
	private final List<Fragment> tourFragments = new ArrayList<Fragment>();
	
	public TourFragmentAdapter(FragmentManager fm) {
		super(fm);
		tourFragments.add(new StaticFragment(R.layout.tour_auto_backup));
		tourFragments.add(new TourShareDataFragment());
		// Requires an active session, since the session and its user are dereferenced directly.
		if (SessionProvider.getSession().getUser().isToOfferUnlimited()) {
			tourFragments.add(new TourPurchaseOfferFragment());
		}
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same fragment instances on every call; position must lie between 0 and
		// getCount() - 1.
		return tourFragments.get(position);
	}

	@Override
	public int getCount() {
		return tourFragments.size();
	}

}
