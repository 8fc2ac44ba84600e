/*
 * Names each SMS record field used as a Projo key and gives the Java class for its values.
 */
package cn.solvodor.indroidsync.contactsms.sms2;

import cn.solvodor.indroidsync.Column;

public enum SmsColumn2 implements Column {
	phone_id(Integer.class),
	/**
	 * Holds the raw PDU byte arrays; Sms2Transaction casts this value to byte[][] without
	 * converting it.
	 */
	pdu(byte[][].class),
	tag(String.class),
	body(String.class),
	date(String.class),
	threadid(String.class),

	subject(String.class),
	address(String.class),
	phoneid(String.class),
	read(Integer.class),
	errorcode(Integer.class),
	status(String.class),
	phone_mac_address(String.class),
	watch_id(Integer.class),
	
	type(Integer.class),
	service_center(String.class),
	data_send(String.class),
	protocol(String.class),
	send(String.class),
	reply_path_present(String.class),
	threaddata(Long.class),
	delete(Integer.class),
	phone_address(String.class);

	/**
	 * The class returned by type(); Sms2Transaction still converts values with toString and parse
	 * calls.
	 */
	private final Class<?> mClass;

	private SmsColumn2(Class<?> cls) {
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
