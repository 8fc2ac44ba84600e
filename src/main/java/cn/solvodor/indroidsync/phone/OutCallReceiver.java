/*
 * Reports call activity to the sync layer. An outgoing-call broadcast only records the dialed
 * number and its contact name with ListenPhone. Every other broadcast reads the current call
 * state, compares it with the state seen last time, and for a real transition sends one DATA Projo
 * holding state, name and number through DefaultSyncManager under the PHONE config.
 */
package cn.solvodor.indroidsync.phone;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import java.util.ArrayList;
import java.util.EnumSet;

public class OutCallReceiver extends BroadcastReceiver {

	private TelephonyManager mTm = null;
	/**
	 * These are static so the previous and current state survive from one receiver instance to the
	 * next. Each broadcast shifts mNew into mOld before storing the new state.
	 */
	static int mOld = TelephonyManager.CALL_STATE_IDLE;
	static int mNew = TelephonyManager.CALL_STATE_IDLE;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			String number = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			String name = getNameFormNumber(context, number);
			ListenPhone.getInstance(context).setOutCall(number, name);
			Log.d(PhoneModule.TAG,
					"ListenPhone. OutCallReceiver]  OutCall : " + number);
		} else {
			if (mTm == null) {
				mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			}
			// The state is read from TelephonyManager, not from the intent.
			int state = mTm.getCallState();

			mOld = mNew;
			mNew = state;
			// A repeated state is dropped, and so is idle to off-hook, which the outgoing-call
			// branch covers. Ringing to off-hook, off-hook to idle and idle to ringing are all
			// sent.
			if (mOld == mNew)
				return;
			if (mOld == TelephonyManager.CALL_STATE_IDLE && mNew == TelephonyManager.CALL_STATE_OFFHOOK)
				return;
			
			String number = intent
					.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			
			Projo projo = new DefaultProjo(EnumSet.allOf(PhoneColumn.class), ProjoType.DATA);
			projo.put(PhoneColumn.state, state);
			projo.put(PhoneColumn.name, getNameFormNumber(context, number));
			projo.put(PhoneColumn.phoneNumber, number);
			Config config = new Config(PhoneModule.PHONE);
			ArrayList<Projo> datas = new ArrayList<Projo>(1);
			datas.add(projo);
			DefaultSyncManager.getDefault().request(config, datas);
		}
	}

	/**
	 * Takes the display name of the first contacts phone row whose NUMBER text exactly equals the
	 * number. When no row matches, the initial empty name is returned.
	 */
	private String getNameFormNumber(Context mContext, String number) {
		String strname = "";
		// 联系人的URI
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(uri, projection,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] { String.valueOf(number) }, null);

		if (cursor.moveToFirst()) {
			int index = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			strname = cursor.getString(index);
		}
		cursor.close();
		Log.i(PhoneModule.TAG, "get name for number is " + strname);
		return strname;
	}
}
