/*
 * Base handler for one incoming list: DefaultSyncManager calls onCreate, which stores the context
 * that subclasses read as mContext, and then calls onStart with the list's Projos.
 */
package cn.solvodor.indroidsync;

import android.content.Context;

import cn.solvodor.indroidsync.data.Projo;

import java.util.ArrayList;

/**
 * Handles what the watch sent to one module.
 */
public class Transaction {
	protected Context mContext;

	public void onCreate(Config config, Context context) {
		mContext = context;
	}

	public void onStart(ArrayList<Projo> datas) {
	}
}
