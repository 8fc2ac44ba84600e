/*
 * Stand-in for Android's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks,
 * backed by an in-memory SQLite database. It serves the URIs the app queries: Contacts.CONTENT_URI
 * (_id, lookup, display_name), RawContacts.CONTENT_URI (contact_id, version) and
 * CommonDataKinds.Phone.CONTENT_URI (contact_id, number, display_name).
 * Tests add a contact by inserting display_name (and optionally lookup) into Contacts.CONTENT_URI
 * (it gets one raw contact, version 1), add a number by inserting contact_id and Phone.NUMBER into
 * Phone.CONTENT_URI, edit a contact by updating Contacts.CONTENT_URI (its raw contact's version
 * goes up) and delete contacts from Contacts.CONTENT_URI. Each change notifies
 * Contacts.CONTENT_URI. Register with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int PHONES = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
				+ " display_name TEXT)");
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER, version INTEGER)");
		mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " contact_id INTEGER, " + Phone.NUMBER + " TEXT)");
		mDb.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, phones.contact_id AS"
				+ " contact_id, phones." + Phone.NUMBER + " AS " + Phone.NUMBER
				+ ", contacts.display_name AS display_name FROM phones JOIN contacts"
				+ " ON phones.contact_id = contacts._id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (MATCHER.match(uri)) {
		case CONTACT_ID:
			return mDb.query("contacts", projection, "_id = ?",
					new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		case CONTACTS:
			return mDb.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case RAW_CONTACTS:
			return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null,
					sortOrder);
		case PHONES:
			return mDb.query("phone_view", projection, selection, selectionArgs, null, null,
					sortOrder);
		default:
			throw new IllegalArgumentException("not served: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (MATCHER.match(uri)) {
		// Inserting straight into Contacts.CONTENT_URI works here, while the real contacts
		// provider refuses it and builds the aggregate contacts itself from raw contacts.
		case CONTACTS: {
			ContentValues contact = new ContentValues(values);
			long id = mDb.insert("contacts", null, contact);
			if (!contact.containsKey(Contacts.LOOKUP_KEY)) {
				ContentValues key = new ContentValues();
				key.put(Contacts.LOOKUP_KEY, "lookup-" + id);
				mDb.update("contacts", key, "_id = ?", new String[] { String.valueOf(id) });
			}
			ContentValues raw = new ContentValues();
			raw.put(RawContacts.CONTACT_ID, id);
			raw.put(RawContacts.VERSION, 1);
			mDb.insert("raw_contacts", null, raw);
			result = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
			break;
		}
		case PHONES: {
			long id = mDb.insert("phones", null, values);
			bumpVersion(values.getAsLong(Phone.CONTACT_ID));
			result = ContentUris.withAppendedId(Phone.CONTENT_URI, id);
			break;
		}
		default:
			throw new IllegalArgumentException("not served: " + uri);
		}
		changed();
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<Long> ids = contactIds(uri, selection, selectionArgs);
		for (long id : ids) {
			// Any column of the contacts row, display_name included, is written here, while the
			// real provider takes only contact options such as starred through this URI and
			// derives the name from raw contact data.
			mDb.update("contacts", values, "_id = ?", new String[] { String.valueOf(id) });
			bumpVersion(id);
		}
		changed();
		return ids.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<Long> ids = contactIds(uri, selection, selectionArgs);
		for (long id : ids) {
			String[] args = { String.valueOf(id) };
			mDb.delete("contacts", "_id = ?", args);
			mDb.delete("raw_contacts", "contact_id = ?", args);
			mDb.delete("phones", "contact_id = ?", args);
		}
		changed();
		return ids.size();
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, while the real contacts provider returns the MIME type of the
		// contacts, raw contacts or phone rows.
		return null;
	}

	/** The _ids of the contacts that a Contacts.CONTENT_URI (or contacts/#) change selects. */
	private List<Long> contactIds(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match != CONTACTS && match != CONTACT_ID) {
			throw new IllegalArgumentException("not served: " + uri);
		}
		List<Long> ids = new ArrayList<>();
		Cursor c = query(uri, new String[] { Contacts._ID }, selection, selectionArgs, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	private void bumpVersion(long contactId) {
		mDb.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE contact_id = ?",
				new Object[] { contactId });
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}
}
