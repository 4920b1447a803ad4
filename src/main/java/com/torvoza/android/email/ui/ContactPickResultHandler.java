/*
 * Opens the system contact picker and turns its result into the picked contact's id. The id is the
 * last path segment of the returned contact URI, so a URI ending in /42 yields "42".
 */
package com.torvoza.android.email.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.torvoza.android.base.ui.ActivityBase0;
import com.torvoza.android.base.ui.ActivityResultHandler;

public abstract class ContactPickResultHandler extends ActivityResultHandler<String> {
	public ContactPickResultHandler(ActivityBase0 activity) {
		super(activity);
	}

	@Override
	protected String convert(Intent data) {
		final Uri result = data.getData();
		final String id = result.getLastPathSegment();
		return id;
	}

	@Override
	protected Intent createIntent() {
		final Intent intent = new Intent(
				Intent.ACTION_PICK, 
				ContactsContract.Contacts.CONTENT_URI);
		return intent;
	}
}
