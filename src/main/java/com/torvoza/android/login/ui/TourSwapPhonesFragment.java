/*
 * Tour page about swapping phones. For users not offered the unlimited plan, it reveals a finish
 * button that saves tour completion, opens the main menu and finishes the host activity.
 */
package com.torvoza.android.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;

/**
 * Tour fragment to demonstrate the swap phones option
 */
public class TourSwapPhonesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tour_swap_phones, null);

		// Reads the offer flag from the current session's user, so a session must exist when the
		// view is created.
		if (!SessionProvider.getSession().getUser().isToOfferUnlimited()) {
			bindFinishTourButton(view);
		}
		return view;
	}

	private void bindFinishTourButton(View view) {
		final Button finishTourBtn = (Button) view.findViewById(R.id.finish_tour_btn);

		// The button is made visible only when this path runs; otherwise the layout's default
		// visibility stands.
		finishTourBtn.setVisibility(View.VISIBLE);
		finishTourBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Persists completion before starting the menu, then finishes the host so the tour
				// leaves the back stack.
				PrivatePreferences.get().setTourCompleted(true);
				final Intent intent = new MenuActivity.Intent(getActivity());
				startActivity(intent);
				getActivity().finish();
			}
		});
	}

}
