package cn.solvodor.indroidsync.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;

import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProviderStandIn;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The phone's state changes to state; the manifest's OutCallReceiver gets PHONE_STATE. */
	private void phoneState(int state, String number) {
		// The intent carries no state extra, so TelephonyManager's shadow is the only place the
		// receiver can read the new state.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// A null number leaves the extra off, as in the offhook step of the outgoing call.
		if (number != null) {
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each list must hold exactly one entry.
	 */
	private static void assertCall(ProjoList list, int state, String name, String number) {
		assertEquals(1, list.getDatas().size());
		Projo p = list.getDatas().get(0);
		assertEquals(state, p.get(PhoneColumn.state));
		assertEquals(name, p.get(PhoneColumn.name));
		assertEquals(number, p.get(PhoneColumn.phoneNumber));
	}

	@Test
	public void callStatesReachTheWatch() {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put(Contacts.DISPLAY_NAME, "Ann Lee");
		long id = ContentUris.parseId(app.getContentResolver().insert(Contacts.CONTENT_URI, contact));
		ContentValues phone = new ContentValues();
		phone.put(Phone.CONTACT_ID, id);
		phone.put(Phone.NUMBER, "5551234");
		app.getContentResolver().insert(Phone.CONTENT_URI, phone);
		Watch watch = Watch.connect();

		// A ringing call from a stored contact: state, name and number.
		phoneState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertCall(watch.receive("PHONE"), TelephonyManager.CALL_STATE_RINGING, "Ann Lee", "5551234");

		// The same state again sends nothing: the next list is the hang-up.
		phoneState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		phoneState(TelephonyManager.CALL_STATE_IDLE, "5551234");
		assertCall(watch.receive("PHONE"), TelephonyManager.CALL_STATE_IDLE, "Ann Lee", "5551234");

		// An outgoing call to a number with no contact goes through ListenPhone, name "".
		Intent out = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		out.putExtra(Intent.EXTRA_PHONE_NUMBER, "5559999");
		app.sendBroadcast(out);
		// A number with no stored contact comes back with an empty name rather than null.
		assertCall(watch.receive("PHONE"), TelephonyManager.CALL_STATE_OFFHOOK, "", "5559999");

		// Its idle-to-offhook change sends nothing: the next list is the end of the call.
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.CALL_STATE_IDLE, "5559999");
		assertCall(watch.receive("PHONE"), TelephonyManager.CALL_STATE_IDLE, "", "5559999");
	}
}
