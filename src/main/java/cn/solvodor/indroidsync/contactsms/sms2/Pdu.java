/*
 * Builds one broadcast per call from its arguments; a receiver reads each extra by the SmsColumn2
 * key it was put under and with the type it was put with.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a message the watch sent on to the messaging app as a broadcast of its fields, keyed by
 * the SmsColumn2 names. A call with every field -1 or null marks the end of a batch.
 */
public class Pdu {
	public static final String SMS_PDU_ACTION = "sms_pdu_action";

	private final Context mContext;

	public Pdu(Context context) {
		mContext = context;
	}

	public void sendBroadCase(int phoneId, byte[][] pdu, int errorCode, int read, long date,
			String address, String body, int type, int threadId, String subject, int status,
			String phoneMacAddress, String serviceCenter, long dateSent, String protocol,
			int send, String replyPathPresent) {
		Intent intent = new Intent(SMS_PDU_ACTION);
		intent.putExtra(SmsColumn2.phone_id.key(), phoneId);
		// A byte[][] has no putExtra overload of its own, so it goes in as a Serializable and must
		// be read with getSerializableExtra.
		intent.putExtra(SmsColumn2.pdu.key(), pdu);
		intent.putExtra(SmsColumn2.errorcode.key(), errorCode);
		intent.putExtra(SmsColumn2.read.key(), read);
		intent.putExtra(SmsColumn2.date.key(), date);
		// Null strings are put as null extras, so the end marker of -1s and nulls still sends a
		// full broadcast.
		intent.putExtra(SmsColumn2.address.key(), address);
		intent.putExtra(SmsColumn2.body.key(), body);
		intent.putExtra(SmsColumn2.type.key(), type);
		intent.putExtra(SmsColumn2.threadid.key(), threadId);
		intent.putExtra(SmsColumn2.subject.key(), subject);
		intent.putExtra(SmsColumn2.status.key(), status);
		intent.putExtra(SmsColumn2.phone_mac_address.key(), phoneMacAddress);
		intent.putExtra(SmsColumn2.service_center.key(), serviceCenter);
		// The dateSent argument goes under the data_send key.
		intent.putExtra(SmsColumn2.data_send.key(), dateSent);
		intent.putExtra(SmsColumn2.protocol.key(), protocol);
		intent.putExtra(SmsColumn2.send.key(), send);
		intent.putExtra(SmsColumn2.reply_path_present.key(), replyPathPresent);
		mContext.sendBroadcast(intent);
	}
}
