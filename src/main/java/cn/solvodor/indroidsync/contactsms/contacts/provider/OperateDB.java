/*
 * Gives ContactSyncService two stores. One is a private SQLite table that links each phone
 * contact's lookup key to its watch key, raw-contact version and delete flag. The other is a set
 * of read-only queries on Android's contacts provider. CreateSyncDB must run before getSyncDB,
 * which returns null until then, and a new ContactDB is made on each call. Cursors returned by the
 * query methods belong to the caller, who must close them.
 */
package cn.solvodor.indroidsync.contactsms.contacts.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;

/**
 * The data ContactSyncService works on: its own sync table (phone lookup key, watch key,
 * raw-contact version, delete flag) and the phone's contacts in Android's contacts provider.
 */
public class OperateDB {
	private static final String DB_NAME = "contact_sync.db";
	private static final String TABLE = "sync_contacts";
	private static final String PHONE_KEY = "_phone_lookup_key";
	private static final String WATCH_KEY = "_watch_lookup_key";
	private static final String VERSION = "_version";
	private static final String DELETE = "sync_delete";

	/**
	 * Null until CreateSyncDB; each later call replaces it with a new helper.
	 */
	private SyncDB mSyncDB;

	/**
	 * Opens (and on first use creates) the sync table's database.
	 */
	public void CreateSyncDB(Context context) {
		// SQLiteOpenHelper opens the file lazily, so onCreate makes the table on the first read or
		// write, not here.
		mSyncDB = new SyncDB(new SyncHelper(context));
	}

	public SyncDB getSyncDB() {
		return mSyncDB;
	}

	public ContactDB getContactDB(Context context) {
		return new ContactDB(context);
	}

	private static class SyncHelper extends SQLiteOpenHelper {
		SyncHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// There is no unique constraint on the phone key, so one key can have several rows,
			// for example a normal row and a delete-flagged row from addDeleteFailedDatas.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ PHONE_KEY + " TEXT, " + WATCH_KEY + " TEXT, " + VERSION + " INTEGER, "
					+ DELETE + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The sync table: one row for each contact mirrored to the watch.
	 */
	public static class SyncDB {
		private final SQLiteOpenHelper mHelper;

		SyncDB(SQLiteOpenHelper helper) {
			mHelper = helper;
		}

		public void deleteAll() {
			// Removes every row, flagged deletes included.
			mHelper.getWritableDatabase().delete(TABLE, null, null);
		}

		public void insertDB(String phoneKey, String watchKey, int version) {
			ContentValues values = new ContentValues();
			values.put(PHONE_KEY, phoneKey);
			values.put(WATCH_KEY, watchKey);
			values.put(VERSION, version);
			// New rows always start with the delete flag cleared.
			values.put(DELETE, 0);
			mHelper.getWritableDatabase().insert(TABLE, null, values);
		}

		public Cursor queryAllDB() {
			return mHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
		}

		public Cursor querySyncContactByPhoneKey(String phoneKey) {
			// Matches the key exactly, and all of its rows come back, flagged ones included.
			return mHelper.getReadableDatabase().query(TABLE, null, PHONE_KEY + " = ?",
					new String[] { phoneKey }, null, null, null);
		}

		public void deleteSyncContactByPhonekey(String phoneKey) {
			// Removes every row with the key, a delete-flagged one too.
			mHelper.getWritableDatabase().delete(TABLE, PHONE_KEY + " = ?",
					new String[] { phoneKey });
		}

		public void updateContactByPhoneKey(String phoneKey, String watchKey, int version) {
			ContentValues values = new ContentValues();
			values.put(WATCH_KEY, watchKey);
			values.put(VERSION, version);
			// Leaves the delete flag as it is and changes every row with that key.
			mHelper.getWritableDatabase().update(TABLE, values, PHONE_KEY + " = ?",
					new String[] { phoneKey });
		}

		/**
		 * Puts a contact whose delete did not reach the watch back into the table, with no watch
		 * key and flagged sync_delete 1, so that the delete is sent again.
		 */
		public void addDeleteFailedDatas(String phoneKey) {
			ContentValues values = new ContentValues();
			values.put(PHONE_KEY, phoneKey);
			values.put(WATCH_KEY, "");
			values.put(VERSION, 0);
			values.put(DELETE, 1);
			mHelper.getWritableDatabase().insert(TABLE, null, values);
		}
	}

	/**
	 * The phone's contacts, read from Android's contacts provider.
	 */
	public static class ContactDB {
		private final Context mContext;

		ContactDB(Context context) {
			mContext = context;
		}

		/**
		 * All contacts, with _id and lookup key.
		 */
		public Cursor queryAllDB() {
			return mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID,
							ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
		}

		public int getLocalCursorId(Cursor cursor) {
			// The cursor must come from queryAllDB, or at least have the _ID column, and must be
			// on a row.
			return cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		}

		public String getLocalCursorLookupKey(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		}

		/**
		 * The contact with this lookup key; its first column is _id.
		 */
		public Cursor queryLocalContactId(String lookupKey) {
			// Lookup keys are matched exactly; an unknown key gives an empty cursor.
			return mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID },
					ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[] { lookupKey },
					null);
		}

		/**
		 * The raw contact of the contact with this _id; its first column is the version.
		 */
		public Cursor queryRawContactVersion(int id) {
			// A contact can have several raw contacts, so this can return several rows, one
			// version each.
			return mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts.VERSION },
					ContactsContract.RawContacts.CONTACT_ID + " = ?",
					new String[] { String.valueOf(id) }, null);
		}
	}
}
