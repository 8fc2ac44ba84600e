/*
 * Keeps one shared SQLite helper for the sync database and defines its single table, which pairs a
 * phone-side message id with a watch id and status flags. getInstance builds the helper lazily.
 * The framework calls onCreate when the file is first opened and calls onUpgrade when the stored
 * version is lower, which drops and rebuilds the table.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmsSyncDatabaseHelper extends SQLiteOpenHelper {
    private static SQLiteDatabase db = null;
    private static SmsSyncDatabaseHelper sSingleton = null;

    /**
     * Raising this number makes onUpgrade run on existing databases, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 704;
    private static String SMS_SYNC_DATABASE = "smssync.db";

    // the only table
    public interface Tables {
        String SMSTSYNC = "sms_sync";
    }

    public interface SmsColumns {
        String phone_id = "phone_id";
        String read = "_read";
        String error_code = "_error_code";// error code
        String watch_id = "watch_id";
        String delete = "sync_delete";
        String type = "_type";
    }

    private String smsTable = "sms_table";

    public SmsSyncDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper; the context passed on any
     * later call is ignored.
     */
    public static synchronized SmsSyncDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new SmsSyncDatabaseHelper(context, SMS_SYNC_DATABASE,
                    null, DATABASE_VERSION);
        }
        return sSingleton;
    }

    // call back
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the only table
        String sql = "CREATE TABLE IF NOT EXISTS " + " " + Tables.SMSTSYNC
                + " (" + SmsColumns.phone_id + " INTEGER NOT NULL DEFAULT -1,"

                + SmsColumns.watch_id + " INTEGER NOT NULL DEFAULT -1,"

                + SmsColumns.read + " INTEGER NOT NULL DEFAULT -1," +

                SmsColumns.delete + " INTEGER NOT NULL DEFAULT 0," +

                SmsColumns.type + " INTEGER NOT NULL DEFAULT 0," +

                SmsColumns.error_code + " INTEGER NOT NULL DEFAULT -1" + ");";

        // Ids, read state and error code default to -1 as unset, while sync_delete and _type start
        // at 0; there is no primary key, so several rows may share a phone_id.
        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SMSTSYNC + ";");
        onCreate(db);
    }
}
