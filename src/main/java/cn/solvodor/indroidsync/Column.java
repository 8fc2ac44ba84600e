/*
 * A Projo field: the Java type of its value and the key that value is stored under.
 */
package cn.solvodor.indroidsync;

/**
 * A named, typed field of a Projo. key() is what the value is stored under.
 */
public interface Column {
	Class<?> type();

	String key();
}
