/*
 * run() is the channel's only reader. For a listening channel it first blocks for one connection,
 * then deserializes ProjoLists until the stream fails or the channel is closed. send() may be
 * called from any thread and writes under the object's lock, which open() also takes, so no write
 * sees a half-built output stream. Subclasses choose the mode by passing a server socket or null;
 * with null, the socket must be opened before run() starts. close() works from any thread by
 * closing the sockets, which makes a blocked accept or read throw.
 */
package cn.solvodor.indroidsync.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;
import cn.solvodor.indroidsync.data.ProjoList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * A channel that listens on an RFCOMM server socket. Once a watch connects it tells the handler 7
 * (obj this), hands each ProjoList it reads on as 3 (obj the list) and, when the watch ends the
 * link, 2 (obj this). A channel with a callback gives its lists and its end to that instead.
 * ProjoLists cross the link Java-serialized.
 */
public class BluetoothServer implements BluetoothChannel, Runnable {
	private static final String TAG = "BluetoothServer";

	private final Handler mHandler;
	private final UUID mUUID;
	private final BluetoothServerSocket mServerSocket;
	private final OnChannelCallBack mCallback;
	/**
	 * Volatile because open() sets it on one thread while run() and close() read it on others.
	 */
	private volatile BluetoothSocket mSocket;
	private ObjectOutputStream mOut;
	/**
	 * Volatile so that a close() on another thread stops the read loop and keeps run() from
	 * reporting the end.
	 */
	private volatile boolean mClosed;

	public BluetoothServer(Handler handler, String name, UUID uuid) throws IOException {
		this(handler, uuid, listen(name, uuid), null);
	}

	BluetoothServer(Handler handler, UUID uuid, BluetoothServerSocket serverSocket,
			OnChannelCallBack callback) {
		mHandler = handler;
		mUUID = uuid;
		mServerSocket = serverSocket;
		mCallback = callback;
	}

	static BluetoothServerSocket listen(String name, UUID uuid) throws IOException {
		return BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(name, uuid);
	}

	@Override
	public UUID getUUID() {
		return mUUID;
	}

	@Override
	public void run() {
		try {
			if (mServerSocket != null) {
				BluetoothSocket socket = mServerSocket.accept();
				// Only one peer is accepted per channel; closing the server socket means no second
				// peer can connect on this UUID.
				mServerSocket.close();
				open(socket);
				mHandler.obtainMessage(7, this).sendToTarget();
			}
			ObjectInputStream in = new ObjectInputStream(mSocket.getInputStream());
			while (!mClosed) {
				ProjoList list = (ProjoList) in.readObject();
				if (mCallback != null) {
					mCallback.onRetrive(list);
				} else {
					mHandler.obtainMessage(3, list).sendToTarget();
				}
			}
		} catch (Exception e) {
			Log.w(TAG, mUUID + " ended: " + e);
		}
		// A close from this side is not reported back.
		if (!mClosed) {
			close();
			if (mCallback != null) {
				mCallback.onDestory();
			} else {
				mHandler.obtainMessage(2, this).sendToTarget();
			}
		}
	}

	synchronized void open(BluetoothSocket socket) throws IOException {
		mSocket = socket;
		mOut = new ObjectOutputStream(socket.getOutputStream());
		// The flush pushes the stream header out now, because the peer's ObjectInputStream
		// constructor blocks until it has read it.
		mOut.flush();
	}

	/**
	 * Writes the list; its callback then goes back with arg1 0, or -1 when it could not be
	 * written.
	 */
	@Override
	public synchronized void send(ProjoList list) {
		int result = -1;
		if (mOut != null && !mClosed) {
			try {
				mOut.writeObject(list);
				// reset() drops the back-reference table, so a list sent again is written in full
				// rather than as a reference to the earlier copy.
				mOut.reset();
				mOut.flush();
				result = 0;
			} catch (IOException e) {
				Log.w(TAG, "send failed on " + mUUID + ": " + e);
			}
		}
		Message callback = list.getCallbackMsg();
		if (callback != null) {
			callback.arg1 = result;
			callback.sendToTarget();
		}
	}

	@Override
	public void close() {
		mClosed = true;
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
			if (mSocket != null) {
				mSocket.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "close failed on " + mUUID + ": " + e);
		}
	}
}
