package com.torvoza.android.login.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;

/**
 * The first-run tour: its pages are swiped through, and the last one ends the tour by opening
 * the main menu.
 */
public class Tour extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pages depend on the session user, so without a session the app starts over.
		if (SessionProvider.getSession() == null) {
			Application.restart(this);
			return;
		}
		final ViewPager pager = new ViewPager(this);
		// A fixed id lets the pager find its pages again after the activity is recreated.
		pager.setId(R.id.content_frame);
		pager.setAdapter(new TourFragmentAdapter(getSupportFragmentManager()));
		setContentView(pager);
	}

	public static class Intent extends android.content.Intent {
		public Intent(Context packageContext) {
			super(packageContext, Tour.class);
		}
	}
}
