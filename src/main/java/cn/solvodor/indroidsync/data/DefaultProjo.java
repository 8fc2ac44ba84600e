/*
 * Keeps a Projo's values in a HashMap keyed by string; a Column is reduced to its key() before
 * every put or get, so both forms reach the same entry.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.util.EnumSet;
import java.util.HashMap;

public class DefaultProjo implements Projo {
	private static final long serialVersionUID = 1L;

	/**
	 * Values must be Serializable for the Projo to be serialized.
	 */
	private final HashMap<String, Object> mValues = new HashMap<String, Object>();

	public DefaultProjo() {
		this(null, ProjoType.DATA);
	}

	/**
	 * The column set names the fields a sender means to fill; values are kept by key alone, and
	 * DATA is the only type.
	 */
	public DefaultProjo(EnumSet<? extends Column> columns, ProjoType type) {
	}

	@Override
	public void put(Column column, Object value) {
		put(column.key(), value);
	}

	@Override
	public void put(String key, Object value) {
		mValues.put(key, value);
	}

	@Override
	public Object get(Column column) {
		return get(column.key());
	}

	@Override
	public Object get(String key) {
		// Returns null both for a missing key and for a stored null.
		return mValues.get(key);
	}

	@Override
	public String toString() {
		return "Projo" + mValues;
	}
}
