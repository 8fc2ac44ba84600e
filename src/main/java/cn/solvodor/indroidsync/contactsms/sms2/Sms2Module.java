/*
 * Registers the SMS2 module; each list the watch sends to it is handled by a new Sms2Transaction.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import android.content.Context;
import android.util.Log;

import cn.solvodor.indroidsync.Module;
import cn.solvodor.indroidsync.Transaction;

/**
 * Registers under "SMS2"; Sms2Transaction answers under the same name.
 */
public class Sms2Module extends Module {
	/**
	 * True, so onCreate always logs.
	 */
	public static final boolean V = true;
	public static final String TAG = "M-SMS2";

	/**
	 * Package-private so that the classes of this package use the same name.
	 */
	static final String SMS2 = "SMS2";

	public Sms2Module() {
		super(SMS2);
	}

	@Override
	protected Transaction createTransaction() {
		return new Sms2Transaction();
	}

	@Override
	protected void onCreate(Context context) {
		if (V) Log.d(TAG, "Sms2Module created.");
	}
}
