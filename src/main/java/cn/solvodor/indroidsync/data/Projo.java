/*
 * The record interface every list entry implements; it is Serializable so that a ProjoList of
 * records can be written to a channel.
 */
package cn.solvodor.indroidsync.data;

import cn.solvodor.indroidsync.Column;

import java.io.Serializable;

/**
 * One record that crosses the link. A value put under a Column is stored under its key(), so it
 * can be read back by the column or by that key as a plain String.
 */
public interface Projo extends Serializable {
	void put(Column column, Object value);

	void put(String key, Object value);

	Object get(Column column);

	Object get(String key);
}
