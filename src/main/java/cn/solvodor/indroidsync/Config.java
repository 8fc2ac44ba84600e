/*
 * Names the module a request goes to, which DefaultSyncManager reads, and carries an optional
 * Message that is put into the request's ProjoList.
 */
package cn.solvodor.indroidsync;

import android.os.Message;

/**
 * Addresses a request to a module. mCallback, when set, comes back with arg1 0 once the request
 * is written to the link and -1 when it can't be.
 */
public class Config {
	final String mModule;
	public Message mCallback;

	public Config(String module) {
		mModule = module;
	}
}
