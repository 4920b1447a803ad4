/*
 * Reads a contact's display name and photo id by contact id from ContactsContract.Contacts and
 * returns them in an immutable ContactDetails.
 */
package com.torvoza.android.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactUtil {

	public static ContactDetails getContactDetails(String contactId, ContentResolver cr) {
		Cursor contactCursor = null;
		// When no row matches, this default carrying only the id is returned.
		ContactDetails contactDetails = new ContactDetails(contactId, null, null, null);
		try {
			contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID}, ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
			// Only the first matching row is read.
			if(contactCursor.moveToFirst()) {
				String name = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// The thumbnail URI is left null in this lookup, and only the photo id is filled
				// in.
				String photoThumbnailUri = null;
				String photoId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				contactDetails = new ContactDetails(contactId, name, photoThumbnailUri, photoId);
			}
		} finally {
			// The cursor is closed even when reading a column throws.
			CursorUtils.close(contactCursor);
		}

		return contactDetails;
	}
	
	/**
	 * An immutable holder for the looked-up values, any of which except the id may be null.
	 */
	public static class ContactDetails {
		private final String id;
		
		private final String displayName;
		
		private final String photoThumbnailUri;
		
		private final String photoId;

		public ContactDetails(String id, String displayName, String photoThumbnailUri, String photoId) {
			this.id = id;
			this.displayName = displayName;
			this.photoThumbnailUri = photoThumbnailUri;
			this.photoId = photoId;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getPhotoThumbnailUri() {
			return photoThumbnailUri;
		}

		public String getPhotoId() {
			return photoId;
		}
		
	}
}
