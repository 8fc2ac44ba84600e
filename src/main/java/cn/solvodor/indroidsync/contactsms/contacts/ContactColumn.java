/*
 * Contact Projo fields with their value types; key() returns the constant's name, so for example
 * "onevcard" is the string that both put and get use, and sender and receiver must agree on these
 * names.
 */
package cn.solvodor.indroidsync.contactsms.contacts;

import cn.solvodor.indroidsync.Column;

/**
 * Field keys of a contact Projo on the CONTACT module: the phone's lookup key, the phone's
 * Bluetooth address, one contact's vCard, the tag naming the operation, the watch's key and the
 * delete flag (1 for a delete that has to be sent again).
 */
public enum ContactColumn implements Column {
	phonekey(String.class),
	address(String.class),
	onevcard(String.class),
	tag(String.class),
	watchkey(String.class),
	delete(Integer.class);

	private final Class<?> mClass;

	private ContactColumn(Class<?> cls) {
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
