/*
 * Shows a dialog of every email address stored for one contact, titled with the contact's display
 * name. Tapping an address passes it to onResult, which subclasses override. The context must be
 * able to host an AlertDialog.
 */
package com.torvoza.android.email.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.torvoza.android.util.AsyncAction;
import com.torvoza.android.util.ContactUtil;
import com.torvoza.android.util.CursorUtils;
import com.torvoza.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EmailPickerByContact extends AsyncAction<String> {
	
	private String contactId;
	private Context context;

	public EmailPickerByContact(String contactId, Context context) {
		this.contactId = contactId;
		this.context = context;
	}

	@Override
	public void run() {
		Cursor emails = null;
		final List<String> emailList= new ArrayList<String>();
		try {
			emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA1 }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
					new String[] { contactId }, null);
			final int emailIdx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
			// Reads each returned row in order, so the dialog lists the addresses in cursor order.
			if( emails.moveToFirst() ){
				do{
					final String email = emails.getString(emailIdx);
					emailList.add(email);
				} while (emails.moveToNext());
			}
		} finally {
			CursorUtils.close(emails);
		}
		
		// An empty list is only logged; the dialog still opens, with a title but no addresses.
		if (emailList.isEmpty())
			Log.d("Contact contains no emails: " + contactId);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final ContactUtil.ContactDetails details = ContactUtil.getContactDetails(contactId, context.getContentResolver());
		builder.setTitle(details.getDisplayName());
		builder.setItems(emailList.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the tapped item, and it indexes emailList directly
				// because the dialog items were built from that same list in order.
				onResult(emailList.get(which));
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onResult(String result) {
		Log.d("Chosen email: " + result);
	}

}
