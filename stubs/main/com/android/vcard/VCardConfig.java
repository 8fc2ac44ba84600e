/*
 * Replacement of Android's vCard library (com.android.vcard), which no package registry serves:
 * the vCard type constant that ContactSyncService passes to VCardComposer.
 */
package com.android.vcard;

public class VCardConfig {
	/** The default type: vCard 2.1. */
	public static final int VCARD_TYPE_DEFAULT = 0;
}
