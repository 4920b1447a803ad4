/*
 * Tour page about sharing data. For users not offered the unlimited plan, it is the last page in
 * the adapter. In that case it reveals a finish button that saves tour completion, opens the main
 * menu and closes the host activity.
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
 * Tour fragment to demonstrate the share data option
 */
public class TourShareDataFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tour_share_your_data, null);

		// Needs an active session. Users offered the unlimited plan get the purchase-offer page
		// after this one, so the finish button keeps its layout default.
		if (!SessionProvider.getSession().getUser().isToOfferUnlimited()) {
			bindFinishTourButton(view);
		}
		return view;
	}

	private void bindFinishTourButton(View view) {
		final Button finishTourBtn = (Button) view.findViewById(R.id.finish_tour_btn);

		// The button is made visible only on this path.
		finishTourBtn.setVisibility(View.VISIBLE);
		finishTourBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: the flag is persisted before navigating, so Splash2 goes straight
				// to the menu next time, then the host is finished.
				PrivatePreferences.get().setTourCompleted(true);
				final Intent intent = new MenuActivity.Intent(getActivity());
				startActivity(intent);
				getActivity().finish();
			}
		});
	}

}
