/*
 * Lazily created singleton that sends the watch one Projo for each outgoing call, through
 * DefaultSyncManager.
 */
package cn.solvodor.indroidsync.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import java.util.EnumSet;

/**
 * Reports outgoing calls to the watch on the PHONE module. OutCallReceiver skips the
 * idle-to-offhook change because this reports it.
 */
public class ListenPhone {
	private static ListenPhone sInstance;

	private ListenPhone() {
	}

	/**
	 * synchronized so that two first calls can't make two instances.
	 */
	public static synchronized ListenPhone getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ListenPhone();
		}
		return sInstance;
	}

	/**
	 * Sends one Projo: state CALL_STATE_OFFHOOK, the contact name and the dialled number.
	 */
	public void setOutCall(String number, String name) {
		Projo projo = new DefaultProjo(EnumSet.allOf(PhoneColumn.class), ProjoType.DATA);
		// The state is the OFFHOOK int, boxed to the Integer that PhoneColumn.state declares.
		projo.put(PhoneColumn.state, TelephonyManager.CALL_STATE_OFFHOOK);
		projo.put(PhoneColumn.name, name);
		projo.put(PhoneColumn.phoneNumber, number);
		// Needs DefaultSyncManager.init to have run; the Config has no callback, so nothing
		// reports whether the Projo was written.
		DefaultSyncManager.getDefault().request(new Config(PhoneModule.PHONE), projo);
	}
}
