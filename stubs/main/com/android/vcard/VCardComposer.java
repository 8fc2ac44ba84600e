/*
 * Replacement of Android's vCard library (com.android.vcard), which no package registry serves:
 * composes the vCards of the contacts selected from the contacts provider, with the name and the
 * phone numbers, written by ez-vcard as vCard 2.1.
 */
package com.android.vcard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.StructuredName;

public class VCardComposer {
	private final Context mContext;
	private Cursor mCursor;

	/**
	 * Only VCardConfig.VCARD_TYPE_DEFAULT is known; careHandlerErrors has no effect here.
	 */
	public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
		mContext = context;
	}

	/**
	 * Selects the contacts (from ContactsContract.Contacts.CONTENT_URI) to compose. Returns false
	 * when none is selected.
	 */
	public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
		mCursor = mContext.getContentResolver().query(contentUri,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				selection, selectionArgs, sortOrder);
		if (mCursor == null) {
			return false;
		}
		if (!mCursor.moveToFirst()) {
			terminate();
			return false;
		}
		return true;
	}

	/**
	 * The vCard of the current contact; moves on to the next one. Null when there is none left.
	 */
	public String createOneEntry() {
		if (mCursor == null || mCursor.isAfterLast()) {
			return null;
		}
		long id = mCursor.getLong(0);
		String name = mCursor.getString(1);
		mCursor.moveToNext();

		VCard vcard = new VCard();
		if (name != null) {
			vcard.setFormattedName(name);
			StructuredName structuredName = new StructuredName();
			// The whole display name becomes the given name here, while the real library fills the
			// structured name from the contact's name data rows, family name included.
			structuredName.setGiven(name);
			vcard.setStructuredName(structuredName);
		}
		Cursor phones = mContext.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(id) }, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				vcard.addTelephoneNumber(phones.getString(0));
			}
			phones.close();
		}
		return Ezvcard.write(vcard).version(VCardVersion.V2_1).prodId(false).go();
	}

	public void terminate() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
}
