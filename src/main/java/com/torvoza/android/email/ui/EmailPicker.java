/*
 * Chains the two pickers: the contact chosen in the contact picker goes to EmailPickerByContact.
 * The email picked there is logged by that class's onResult and then passed on to this action's
 * own onResult.
 */
package com.torvoza.android.email.ui;

import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.util.AsyncAction;

public abstract class EmailPicker extends AsyncAction<String> {

	private ActivityBase0 activity;

	public EmailPicker(ActivityBase0 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new ContactPickResultHandler(activity) {
			@Override
			public void onResult(String contactId) {
				new EmailPickerByContact(contactId, EmailPicker.this.activity) {
					@Override
	            	protected void onResult(String result) {
	        			super.onResult(result);
	        			EmailPicker.this.onResult(result);
	        		}
				}.run();
			}
		}.run();
	}
}
