/*
 * Purchase-offer tour page, which the adapter adds last for users offered the unlimited plan. Both
 * buttons mark the tour completed, open the main menu and finish the host activity. Upgrade also
 * opens the upgrade screen on top of the menu. When the DeviceUtils check is true, the image,
 * description and upgrade text are replaced with alternative resources.
 */
package com.torvoza.android.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bezeq.cloud.android.R;
import com.torvoza.android.base.ui.MenuActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.DeviceUtils;

/**
 * Tour purchase offer fragment
 */
public class TourPurchaseOfferFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so no container is used for the root's layout params.
		View view = inflater.inflate(R.layout.tour_purchase_offer, null);

		bindUpgradeButton(view);
		bindSkipButton(view);

		// Replaces the image, the description text and the upgrade button label only when this
		// device check returns true; otherwise the layout's defaults remain.
		if (DeviceUtils.isSprint()) {
			ImageView image = (ImageView) view.findViewById(R.id.image);
			image.setImageResource(com.torvoza.android.R.drawable.vpi__tab_selected_pressed_holo);

			TextView goUnlimitedDesc = (TextView) view.findViewById(R.id.protect_computer_desc);
			goUnlimitedDesc.setText(R.string.go_unlimited_desc_sprint);

			Button button = (Button) view.findViewById(R.id.tour_upgrade_now_btn);
			button.setText(R.string.tour_upgrade_now_btn_text_sprint);
		}

		return view;
	}

	private void bindUpgradeButton(View view) {
		Button upgradeNow = (Button) view.findViewById(R.id.tour_upgrade_now_btn);
		upgradeNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Completion is saved first, so Splash2 skips the tour and routes to the menu on
				// later launches.
				PrivatePreferences.get().setTourCompleted(true);
				final Intent intent = new MenuActivity.Intent(getActivity());
				startActivity(intent);
				// Started after the menu, so the upgrade screen sits on top and back from it lands
				// on the menu.
				final Intent upgradeIntent = new UpgradeActivity.Intent(getActivity());
				startActivity(upgradeIntent);
				// Finishing the host activity removes the tour from the back stack.
				getActivity().finish();
			}
		});
	}

	private void bindSkipButton(View view) {
		Button skipUpgrade = (Button) view.findViewById(R.id.tour_skip_upgrade_btn);
		skipUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same completion and navigation as upgrade, without opening the upgrade screen.
				PrivatePreferences.get().setTourCompleted(true);
				final Intent intent = new MenuActivity.Intent(getActivity());
				startActivity(intent);
				getActivity().finish();
			}
		});
	}

}
