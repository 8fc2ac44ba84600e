/*
 * The kinds of Projo; DATA is the only one.
 */
package cn.solvodor.indroidsync.data;

public enum ProjoType {
	DATA
}
