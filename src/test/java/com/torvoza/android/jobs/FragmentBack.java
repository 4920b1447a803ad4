package com.torvoza.android.jobs;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as Android's Activity.onBackPressed has it: a fragment back stack entry is popped first
 * (Robolectric's own shadow only finishes the activity).
 */
@Implements(Activity.class)
public class FragmentBack extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected void onBackPressed() {
		FragmentManager fm = activity.getFragmentManager();
		if (!fm.isStateSaved() && fm.popBackStackImmediate())
			return;
		super.onBackPressed();
	}
}
