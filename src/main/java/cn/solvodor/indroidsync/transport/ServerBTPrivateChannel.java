/*
 * The service record for the UUID is registered at construction, but no connection is accepted
 * until the caller runs run() on a thread of its own.
 */
package cn.solvodor.indroidsync.transport;

import android.os.Handler;

import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;

import java.io.IOException;
import java.util.UUID;

/**
 * A private channel that the watch connects to; its lists and its end go to the callback.
 */
public class ServerBTPrivateChannel extends BluetoothServer {
	public ServerBTPrivateChannel(Handler handler, String name, UUID uuid,
			OnChannelCallBack callback) throws IOException {
		super(handler, uuid, listen(name, uuid), callback);
	}
}
