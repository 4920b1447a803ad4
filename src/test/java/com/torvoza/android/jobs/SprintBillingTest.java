/*
 * Drives carrier billing from Settings through the upgrade screen to the billing page and checks a
 * two-step dialog exchange with the server. A phone-number dialog keeps its confirm button
 * disabled until a number is typed. A code dialog quoting 4.99 follows, then an error dialog once
 * the server refuses the code. The server's plan list and the client session then show the plan is
 * still free.
 */
package com.torvoza.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.R;
import com.torvoza.android.login.ui.UpgradeActivity;
import com.torvoza.android.upgrade.SprintUpgradePage;

import org.junit.Test;

/**
 * Carrier billing from the upgrade screen: the phone number is sent, the server asks for the validation code,
 * the code is sent and the server answers unpaid: the code is asked again and the plan stays free.
 */
public class SprintBillingTest extends SharingJobBase {
	@Test
	public void job() throws Exception {
		Cloud cloud = new Cloud(EMAIL, PASSWORD);
		signInToMenu();
		openSettings();
		clickPreference("upgrade");
		follow(UpgradeActivity.class);
		click(R.id.tour_upgrade_now_btn);
		follow(SprintUpgradePage.class);

		click(R.id.select);
		AlertDialog phone = (AlertDialog) dialog();
		assertEquals(string(R.string.sprint_billing_provide_phone_number), String.valueOf(shadowOf(phone).getMessage()));
		// With the field still empty the positive button is disabled; setting "5550100" below has
		// to enable it.
		assertFalse(phone.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(phone).getView()).setText("5550100");
		assertTrue(phone.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		String askCode = current.getString(R.string.sprint_billing_provide_verification_code, 4.99f);
		// The new dialog replaces the phone dialog asynchronously, so the wait also requires
		// dialog() != phone and won't pass on the dialog still showing.
		waitFor("code asked", () -> dialog() != phone && askCode.equals(String.valueOf(shadowOf((AlertDialog) dialog()).getMessage())));

		AlertDialog code = (AlertDialog) dialog();
		((EditText) shadowOf(code).getView()).setText("1234");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The error text comes in yet another dialog, so the wait again requires it to differ from
		// the code dialog.
		waitFor("wrong code", () -> dialog() != code && string(R.string.sprint_billing_provide_verification_code_error)
				.equals(String.valueOf(shadowOf((AlertDialog) dialog()).getMessage())));

		// The next line's count of 1 shows the free plan is the only active one, not just the
		// first.
		assertEquals("POGOPLAN-MCLOUDFREE", rpc(cloud.token, "billingListPlans").getAsJsonArray("active").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(1, rpc(cloud.token, "billingListPlans").getAsJsonArray("active").size());
		// The client session still marks the user as one to offer unlimited to, so it recorded no
		// purchase either.
		assertTrue(SessionProvider.getSession().getUser().isToOfferUnlimited());
	}
}
