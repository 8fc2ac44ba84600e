/*
 * Exposes the sync table through plain Java methods that fetch the shared helper's database on
 * each call and run inserts, deletes, queries and updates matched on phone_id. Of the
 * ContentProvider Uri overrides, only query touches the table; the others return fixed values, so
 * callers build the class with a Context and use the plain methods. Each single-field update also
 * sets watch_id back to -1. Both batch methods run their loops inside one transaction.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.solvodor.indroidsync.contactsms.sms2.SmsSyncDatabaseHelper.SmsColumns;

public class SmsSyncProvider extends ContentProvider {
    private SmsSyncDatabaseHelper mSmsSyncDatabaseHelper;

    /**
     * Gets the helper here rather than in onCreate, so it exists as soon as the object is
     * constructed.
     */
    public SmsSyncProvider(Context context) {
        mSmsSyncDatabaseHelper = SmsSyncDatabaseHelper.getInstance(context);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * whereClause and whereArgs go straight to SQLiteDatabase.delete, where a null whereClause
     * removes every row.
     */
    public void delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.delete(SmsSyncDatabaseHelper.Tables.SMSTSYNC,
                whereClause, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public long insert(ContentValues values) {
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        // Returns the new rowid, or -1 if SQLite rejects the row.
        return sqLiteDatabase.insert(SmsSyncDatabaseHelper.Tables.SMSTSYNC,
                null, values);
    }

    /**
     * Inserts rows in order inside one transaction and returns the last insert result: the final
     * rowid, -1 at the first failure, or 0 for an empty array. For example, with three rows where
     * the second fails it returns -1, the third is never tried, and the first still commits
     * because the transaction is marked successful either way.
     */
    public long insertBatch(ContentValues[] insertDatas) {
        long ret = 0;

        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        for (ContentValues values : insertDatas) {
            ret = sqLiteDatabase.insert(SmsSyncDatabaseHelper.Tables.SMSTSYNC,
                    null, values);
            if (ret == -1) {
                break;
            }
        }

        try {
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return ret;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getReadableDatabase();
        // The uri argument is not consulted; selection, selectionArgs and sortOrder pass through
        // unchanged, with no grouping.
        return sqLiteDatabase.query(
                SmsSyncDatabaseHelper.Tables.SMSTSYNC, projection, selection,
                selectionArgs, null, // group by
                null, // having
                sortOrder // order by
                );
    }

    /**
     * Returns every row, limited to the six columns in syncProject; the caller owns and must close
     * the cursor.
     */
    public Cursor queryAll() {
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getReadableDatabase();
        return sqLiteDatabase.query(
                SmsSyncDatabaseHelper.Tables.SMSTSYNC, syncProject, null, null,
                null, null, null);
    }

    private String[] syncProject = { SmsColumns.phone_id, SmsColumns.read,
            SmsColumns.error_code, SmsColumns.watch_id, SmsColumns.delete,
            SmsColumns.type };

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;

    }

    /**
     * Writes _read and resets watch_id on every row whose phone_id equals id; if no row matches,
     * nothing changes.
     */
    public void updateRead(int read, int id) {
        ContentValues cv = new ContentValues();
        cv.put(SmsColumns.read, read);
        cv.put(SmsColumns.watch_id, -1);
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.update(SmsSyncDatabaseHelper.Tables.SMSTSYNC, cv,
                SmsColumns.phone_id + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Same matching as updateRead, but writes _error_code.
     */
    public void updateError(int error, int id) {
        ContentValues cv = new ContentValues();
        cv.put(SmsColumns.error_code, error);
        cv.put(SmsColumns.watch_id, -1);
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.update(SmsSyncDatabaseHelper.Tables.SMSTSYNC, cv,
                SmsColumns.phone_id + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Same matching as updateRead, but writes _type.
     */
    public void updateType(int type, int id) {
        ContentValues cv = new ContentValues();
        cv.put(SmsColumns.type, type);
        cv.put(SmsColumns.watch_id, -1);
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.update(SmsSyncDatabaseHelper.Tables.SMSTSYNC, cv,
                SmsColumns.phone_id + "=?", new String[] { String.valueOf(id) });
    }

    public void deleteOneSms(int id) {
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.delete(SmsSyncDatabaseHelper.Tables.SMSTSYNC,
                SmsColumns.phone_id + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Returns the count from the last delete only, not a total: ids {5, 9}, where 5 matches two
     * rows and 9 matches none, gives 0, and an empty array also gives 0.
     */
    public int deleteBatchSms(int[] ids) {
        int ret = 0;
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        for (int id : ids) {
            ret = sqLiteDatabase.delete(SmsSyncDatabaseHelper.Tables.SMSTSYNC,
                    SmsColumns.phone_id + "=?",
                    new String[] { String.valueOf(id) });
            if (ret == -1) {
                break;
            }
        }

        try {
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return ret;
    }

    /**
     * Whatever columns cv holds are written to the rows whose phone_id equals id.
     */
    public void updateOneSmsWatchId(int id, ContentValues cv) {
        SQLiteDatabase sqLiteDatabase = mSmsSyncDatabaseHelper
                .getWritableDatabase();
        sqLiteDatabase.update(SmsSyncDatabaseHelper.Tables.SMSTSYNC, cv,
                SmsColumns.phone_id + "=?", new String[] { String.valueOf(id) });
    }
}
