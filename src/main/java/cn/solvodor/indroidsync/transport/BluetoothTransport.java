/*
 * Bridges the channel manager's worker threads to the main thread: the manager gets this Handler
 * and a cached thread pool, and what it posts is forwarded to DefaultSyncManager.
 */
package cn.solvodor.indroidsync.transport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.data.ProjoList;

import java.util.concurrent.Executors;

/**
 * Creates the channel manager and hands its messages to the sync manager on the main thread:
 * 3 is a state change (arg1), 5 a list from the watch.
 */
public class BluetoothTransport extends Handler {
	private final DefaultSyncManager mSyncManager;
	private final BluetoothChannelManager mChannelManager;

	public BluetoothTransport(Context context, DefaultSyncManager syncManager) {
		// Bound to the main looper, so the sync manager is always called on the main thread,
		// whichever thread posted.
		super(Looper.getMainLooper());
		mSyncManager = syncManager;
		mChannelManager = new SingleBTChannelManagerServer(this, Executors.newCachedThreadPool(),
				context);
	}

	public BluetoothChannelManager getChannelManager() {
		return mChannelManager;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 3) {
			mSyncManager.onStateChanged(msg.arg1);
		} else if (msg.what == 5) {
			mSyncManager.onRetrive((ProjoList) msg.obj);
		}
	}
}
