/*
 * Declares the column-name constants `_count` and `_id` shared by SMS tables.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

public interface BaseColumns {
	public static final String _COUNT = "_count";

	public static final String _ID = "_id";
}
