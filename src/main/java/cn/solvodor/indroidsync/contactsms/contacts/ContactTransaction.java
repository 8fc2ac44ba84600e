/*
 * Stores and reads one string, the phone's Bluetooth address, in the "contact_sms" preferences.
 */
package cn.solvodor.indroidsync.contactsms.contacts;

import android.content.Context;

/**
 * The address of the phone last paired with, kept in preferences.
 */
public class ContactTransaction {
	private static final String PREFERENCES = "contact_sms";
	private static final String LOCAL_PHONE_ADDRESS = "local_phone_address";

	public static String getLocalPhoneAddress(Context context) {
		// Null until an address has been set.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(LOCAL_PHONE_ADDRESS, null);
	}

	public static void setLocalPhoneAddress(String address, Context context) {
		// apply updates the in-memory preferences at once, so a get that follows already sees the
		// address.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(LOCAL_PHONE_ADDRESS, address).apply();
	}
}
