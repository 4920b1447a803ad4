/*
 * A list adapter for the people an album is shared with, one row per Sharee. Each row is drawn by
 * two binders. EmailBinder fills it at once with the email, a permission icon and a remove action.
 * ContactBinder looks the email up in the phone's contacts in the background and, on a match,
 * overwrites the primary text with the contact's name and the image with the contact's photo. The
 * permission dialog changes the Sharee object directly, so the new permission goes wherever the
 * adapter's items are later read.
 */
package com.torvoza.android.email.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvilix.torvoza.api.sharing.Album;
import com.fenvilix.torvoza.api.sharing.Sharee;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.files.functionality.FileOption;
import com.torvoza.android.list.BackgroundBinder;
import com.torvoza.android.list.BinderComposite;
import com.torvoza.android.list.ListDataAdapter;
import com.torvoza.android.list.ListItemBinder;
import com.torvoza.android.util.ContactUtil;
import com.torvoza.android.util.CursorUtils;
import com.torvoza.android.util.DialogUtils;

import info.fastpace.utils.Observer;

import java.util.ArrayList;
import java.util.List;

public class EmailListViewAdapter extends ListDataAdapter<Sharee> {

	public EmailListViewAdapter(Context context) {
		super(context, R.layout.list_view_choose);
		// The composite is what gives a row both the immediate email display and the later contact
		// name and photo.
		setBinder(BinderComposite.create(new EmailBinder(), new ContactBinder()));
	}

	private class EmailBinder extends ListItemBinder<Sharee> {
		@Override
		public View bind(final Sharee sharee, View view, ViewGroup parent) {
			final View rowView = super.bind(sharee, view, parent);

			final View actionView = rowView.findViewById(com.bezeq.cloud.android.R.id.list_item_action_2);
			actionView.setVisibility(View.VISIBLE);

			final TextView numberOfSharees = (TextView) rowView.findViewById(com.bezeq.cloud.android.R.id.number_of_sharees);
			numberOfSharees.setVisibility(View.GONE);

			final ImageView imageView = (ImageView) rowView.findViewById(com.bezeq.cloud.android.R.id.list_item_action_2_image);
			// FULL_ACCESS shows the dark user icon. Every other permission shows the send icon,
			// the same icon the VIEW_DOWNLOAD option below sets.
			imageView.setImageResource((sharee.getPerm().equals(Album.Permission.FULL_ACCESS)) ? R.drawable.list_item_action_permission_user_dark
					: R.drawable.list_item_action_send_default);

			// Each option's Runnable updates both the Sharee's permission and this row's icon, so
			// the icon follows the choice without rebinding the row.
			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final List<Pair<FileOption, ? extends Runnable>> optionsList = new ArrayList<Pair<FileOption, ? extends Runnable>>();
					final FileOption optionDisable = new FileOption(com.bezeq.cloud.android.R.string.permission_user, com.bezeq.cloud.android.R.string.permission_user,
							R.drawable.list_item_action_send_disable);
					optionsList.add(new Pair<FileOption, Runnable>(optionDisable, new Runnable() {
						@Override
						public void run() {
							sharee.setPerm(Album.Permission.VIEW_DOWNLOAD);
							imageView.setImageResource(R.drawable.list_item_action_send_default);
						}
					}));
					final FileOption optionPermission = new FileOption(com.bezeq.cloud.android.R.string.permission_editor, com.bezeq.cloud.android.R.string.permission_editor,
							R.drawable.list_item_action_permission_user_gray);
					optionsList.add(new Pair<FileOption, Runnable>(optionPermission, new Runnable() {
						@Override
						public void run() {
							sharee.setPerm(Album.Permission.FULL_ACCESS);
							imageView.setImageResource(R.drawable.list_item_action_permission_user_dark);
						}
					}));

					DialogUtils.showOptionsDialog(view.getContext(), Application.get().getString(com.bezeq.cloud.android.R.string.permissions), optionsList);
				}
			});
			return rowView;
		}

		@Override
		protected void bindMainImage(Sharee sharee, ImageView image) {
			image.setImageResource(android.R.drawable.ic_dialog_email);
		}

		@Override
		protected void bindPrimaryText(Sharee sharee, TextView text) {
			text.setText(sharee.getEmail());
		}

		@Override
		protected void bindSecondaryText(Sharee sharee, TextView text) {
			// The email is both primary and secondary text until ContactBinder replaces the
			// primary text with the contact's name.
			text.setText(sharee.getEmail());
		}

		@Override
		protected void bindActionImage(final Sharee sharee, ImageView image) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.list_item_square_sharees_dark);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the sharee from the adapter's item list. This one object stands for
					// the person in the list.
					getItems().remove(sharee);
				}
			});
		}
	}

	/**
	 * Try to get the contact from the phone
	 */
	private class ContactBinder extends BackgroundBinder<Sharee, ContactUtil.ContactDetails> {

		@Override
		protected void convertAsync(final Sharee sharee, final Observer<ContactUtil.ContactDetails> observer) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					final ContentResolver cr = inflater.getContext().getContentResolver();
					Cursor cur = null;
					ContactUtil.ContactDetails details = null;
					try {
						// Finds email rows whose address equals the sharee's email exactly and
						// asks only for their contact id.
						cur = cr.query(
								ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
								new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, 
								ContactsContract.CommonDataKinds.Email.DATA1 + "= ?", 
								new String[] { sharee.getEmail() }, 
								null);

						// When several contacts share the address, only the first row's contact is
						// used.
						if (cur.moveToFirst()) {
							final String id = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
							details = ContactUtil.getContactDetails(id, cr);
						}
					} finally {
						CursorUtils.close(cur);
					}

					observer.update(details);
					return null;
				}
			}.execute();
		}

		@Override
		protected void bindConverted(ContactUtil.ContactDetails details, View view) {
			// A null result, when no contact matched, leaves the row as EmailBinder drew it.
			if (details != null) {
				final TextView tv = (TextView) view.findViewById(com.bezeq.cloud.android.R.id.list_item_primary);
				tv.setText(details.getDisplayName());

				final String id = details.getPhotoId();
				if (id != null) {
					// The photo id is a row id in the Data table, hence the parse to long and
					// Data.CONTENT_URI.
					final Uri imageUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.parseLong(id));
					if (imageUri != null) {
						final ImageView iv = (ImageView) view.findViewById(com.bezeq.cloud.android.R.id.list_item_image);
						iv.setImageURI(imageUri);
					}
				}
			}
		}

		@Override
		protected void stopConversion(Sharee item) {
		}
	}
}
