/*
 * Stand-in for Android's SMS provider (authority "sms", Telephony.Sms.CONTENT_URI), which
 * Robolectric lacks, backed by an in-memory SQLite table with the Telephony.Sms columns the app
 * uses. It serves content://sms alone: query, insert, update and delete pass their selection to
 * the table. Rows keep the _id and thread_id they are inserted with (an _id left out is given
 * the next free one); threads are the rows grouped by thread_id. Each change notifies
 * Telephony.Sms.CONTENT_URI. Register with
 * Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony.Sms;

public class SmsProviderStandIn extends ContentProvider {
	private static final String TABLE = "sms";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + TABLE + " (" + Sms._ID + " INTEGER PRIMARY KEY, "
				+ Sms.THREAD_ID + " INTEGER, " + Sms.ADDRESS + " TEXT, " + Sms.DATE
				+ " INTEGER, " + Sms.DATE_SENT + " INTEGER DEFAULT 0, " + Sms.READ
				+ " INTEGER DEFAULT 0, " + Sms.STATUS + " INTEGER DEFAULT -1, " + Sms.TYPE
				+ " INTEGER, " + Sms.SUBJECT + " TEXT, " + Sms.BODY + " TEXT, "
				+ Sms.SERVICE_CENTER + " TEXT, " + Sms.LOCKED + " INTEGER DEFAULT 0, "
				+ Sms.ERROR_CODE + " INTEGER DEFAULT 0)");
		return true;
	}

	private void check(Uri uri) {
		// Only the exact Sms.CONTENT_URI passes here, while the real SMS provider also serves
		// folder URIs such as Sms.Inbox.CONTENT_URI and single messages by id.
		if (!Sms.CONTENT_URI.equals(uri)) {
			throw new IllegalArgumentException("not served: " + uri);
		}
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(Sms.CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		check(uri);
		return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		// A row without a thread_id keeps a null thread here, while the real provider finds or
		// creates the thread for the address.
		long id = mDb.insert(TABLE, null, values);
		changed();
		return ContentUris.withAppendedId(Sms.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri);
		int n = mDb.update(TABLE, values, selection, selectionArgs);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int n = mDb.delete(TABLE, selection, selectionArgs);
		changed();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
