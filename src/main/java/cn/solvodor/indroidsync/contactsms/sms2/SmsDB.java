/*
 * Hands out small wrappers over each store, building a new wrapper on each call. The watch and
 * local wrappers act on the SMS provider through the caller's content resolver. The sync wrapper
 * goes through an SmsSyncProvider built on the sync manager's context, so DefaultSyncManager.init
 * must have run first.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.contactsms.sms2.SmsSyncDatabaseHelper.SmsColumns;

/**
 * The stores Sms2Transaction works on: the watch's messages and the phone's own messages, both
 * rows of Android's SMS provider (a watch message's row id is the watch's id for it), and the
 * table that maps phone ids to watch ids.
 */
public class SmsDB {

	public WatchSmsDB getWatchSmsDB(Context context) {
		return new WatchSmsDB(context.getContentResolver());
	}

	public LocalSmsDB getLocalSmsDB(Context context) {
		return new LocalSmsDB(context.getContentResolver());
	}

	public SyncSmsDB getSyncSmsDB() {
		return new SyncSmsDB(new SmsSyncProvider(DefaultSyncManager.getDefault().getContext()));
	}

	public static class WatchSmsDB {
		private final ContentResolver mResolver;

		WatchSmsDB(ContentResolver resolver) {
			mResolver = resolver;
		}

		public void deleteAll() {
			// No selection, so every row of the SMS provider is deleted, the phone's own messages
			// as well as the watch's.
			mResolver.delete(Telephony.Sms.CONTENT_URI, null, null);
		}

		public void deleteOneSmsById(int id) {
			// Matches the row id exactly; an id with no row deletes nothing.
			mResolver.delete(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID + "=?",
					new String[] { String.valueOf(id) });
		}

		public void updateWatchSmsDB(int watchId, int read, int errorCode, int type) {
			ContentValues cv = new ContentValues();
			cv.put(Telephony.Sms.READ, read);
			cv.put(Telephony.Sms.ERROR_CODE, errorCode);
			cv.put(Telephony.Sms.TYPE, type);
			// watchId is used as the provider row id, and all three columns are set in one update.
			mResolver.update(Telephony.Sms.CONTENT_URI, cv, Telephony.Sms._ID + "=?",
					new String[] { String.valueOf(watchId) });
		}
	}

	public static class LocalSmsDB {
		private final ContentResolver mResolver;

		LocalSmsDB(ContentResolver resolver) {
			mResolver = resolver;
		}

		public void updateRead(String address) {
			ContentValues cv = new ContentValues();
			cv.put(Telephony.Sms.READ, 1);
			// Marks every message whose address equals the given one as read, whatever its thread.
			mResolver.update(Telephony.Sms.CONTENT_URI, cv, Telephony.Sms.ADDRESS + "=?",
					new String[] { address });
		}

		public void deleteOneSmsById(int id) {
			mResolver.delete(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID + "=?",
					new String[] { String.valueOf(id) });
		}
	}

	public static class SyncSmsDB {
		private final SmsSyncProvider mProvider;

		SyncSmsDB(SmsSyncProvider provider) {
			mProvider = provider;
		}

		/**
		 * Sets the watch id of the phone's message, adding its row when the table has none.
		 */
		public void updateWatchId(int phoneId, int watchId) {
			ContentValues cv = new ContentValues();
			cv.put(SmsColumns.watch_id, watchId);
			// Checks for a row first, so repeated calls for one phone id update that row instead
			// of adding another; the cursor is closed before anything is written.
			Cursor cursor = mProvider.query(null, new String[] { SmsColumns.phone_id },
					SmsColumns.phone_id + "=?", new String[] { String.valueOf(phoneId) }, null);
			boolean exists = cursor.getCount() != 0;
			cursor.close();
			if (exists) {
				mProvider.updateOneSmsWatchId(phoneId, cv);
			} else {
				cv.put(SmsColumns.phone_id, phoneId);
				mProvider.insert(cv);
			}
		}

		public Cursor queryOneSmsPhoneIdByWatchId(int watchId) {
			// The caller owns the returned cursor and must close it.
			return mProvider.query(null, new String[] { SmsColumns.phone_id },
					SmsColumns.watch_id + "=?", new String[] { String.valueOf(watchId) }, null);
		}
	}
}
