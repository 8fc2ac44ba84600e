/*
 * The constructor connects out to the device's service record for the UUID, blocking until the
 * link is up or throwing IOException, and then starts the reader thread itself.
 */
package cn.solvodor.indroidsync.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;

import java.io.IOException;
import java.util.UUID;

/**
 * A private channel that the phone opens to the watch; what it reads goes to the callback.
 */
public class ClientBTPrivateChannel extends BluetoothServer {
	public ClientBTPrivateChannel(BluetoothDevice device, UUID uuid, Handler handler,
			OnChannelCallBack callback) throws IOException {
		super(handler, uuid, null, callback);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
		socket.connect();
		// Opened before the thread starts, so run() finds mSocket already set.
		open(socket);
		new Thread(this, "private-" + uuid).start();
	}
}
