/*
 * Call-state Projo fields with their value types; key() is the constant's name, so for example
 * "phoneNumber" is the string both ends use.
 */
package cn.solvodor.indroidsync.phone;

import cn.solvodor.indroidsync.Column;

/**
 * Field keys of a call-state Projo on the PHONE module: the TelephonyManager call state, the
 * caller's contact name ("" when none) and the number.
 */
public enum PhoneColumn implements Column {
	state(Integer.class),
	name(String.class),
	phoneNumber(String.class);

	private final Class<?> mClass;

	private PhoneColumn(Class<?> cls) {
		mClass = cls;
	}

	@Override
	public Class<?> type() {
		return mClass;
	}

	@Override
	public String key() {
		return name();
	}
}
