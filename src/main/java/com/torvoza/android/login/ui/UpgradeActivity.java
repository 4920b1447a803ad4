package com.torvoza.android.login.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bezeq.cloud.android.R;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;
import com.torvoza.android.upgrade.SprintUpgradePage;
import com.torvoza.android.util.DialogUtils;

/**
 * The offer to upgrade to the unlimited plan. The purchase itself runs through the client's
 * billing calls: when the server offers carrier billing, the carrier billing page subscribes the
 * plan. Without a billing engine the user is told the purchase is not available, and the plan
 * stays as it is.
 */
public class UpgradeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The offer depends on the session user, so without a session the app starts over.
		if (SessionProvider.getSession() == null) {
			Application.restart(this);
			return;
		}
		setContentView(R.layout.tour_purchase_offer);

		findViewById(R.id.tour_upgrade_now_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpgrade();
			}
		});
		findViewById(R.id.tour_skip_upgrade_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void onUpgrade() {
		// The session user is cached, so this reads the engines listed at sign-in without a call.
		if (SessionProvider.getSession().getUser().isSprintBillingSupported()) {
			startActivity(new SprintUpgradePage.Intent(this));
			finish();
		} else {
			DialogUtils.showToast(this, R.string.not_available);
		}
	}

	public static class Intent extends android.content.Intent {
		public Intent(Context packageContext) {
			super(packageContext, UpgradeActivity.class);
		}
	}
}
