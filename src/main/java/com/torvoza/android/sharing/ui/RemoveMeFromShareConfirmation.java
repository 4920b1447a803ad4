/*
 * Puts a confirmation dialog in front of RemoveMeFromShare, with a message formatted from the
 * album's name. Only the positive button starts the removal.
 */
package com.torvoza.android.sharing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvilix.torvoza.api.sharing.Album;
import com.torvoza.android.R;

public class RemoveMeFromShareConfirmation extends RemoveMeFromShare {

	public RemoveMeFromShareConfirmation(Album album, Context context) {
		super(album, context);
	}

	@Override
	public void run() {
		// AlertDialog's constructors are protected, so an empty anonymous subclass is needed to
		// create one directly.
		AlertDialog ad = new AlertDialog(context) {
		};
		ad.setMessage(context.getString(R.id.prev, album.getName()));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.id.list_item_primary), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemoveMeFromShareConfirmation.super.run();
			}
		});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.id.list_item_secondary), (DialogInterface.OnClickListener) null);
		ad.show();
	}
}
