/*
 * Registers the phone sync module under the name PHONE, builds a new PhoneTransaction for each
 * transaction, and only logs on creation when V is set; TAG is shared with OutCallReceiver.
 */
package cn.solvodor.indroidsync.phone;

import android.content.Context;
import android.util.Log;

import cn.solvodor.indroidsync.Module;
import cn.solvodor.indroidsync.Transaction;

public class PhoneModule extends Module{
    public static final boolean V = true;
    public static final String TAG = "M-PHONE";
    
	static final String PHONE = "PHONE";
	
	public PhoneModule(){
		super(PHONE);
	}
	
	@Override
	protected Transaction createTransaction() {
		return new PhoneTransaction();
	}
	
	@Override
	protected void onCreate(Context context) {
		if(V) Log.d(TAG, "PhoneMudule created.");
		if(V) Log.i(TAG, "Phone[Server] listen phone state");
	}

}
