/*
 * Declares how channels keyed by UUID are prepared, created, listened for, looked up and torn
 * down, with callbacks reporting on them, and how a ProjoList is sent, synchronously or not.
 */
package cn.solvodor.indroidsync.transport;

import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;
import cn.solvodor.indroidsync.data.ProjoList;

import java.util.UUID;

public interface BluetoothChannelManager {
	void prepare(String lockedAddr);

	BluetoothChannel getChannel(UUID uuid);

	void createChannel(UUID uuid, OnChannelCallBack callback);

	void destoryChannle(UUID uuid);

	boolean listenChannel(UUID uuid, OnChannelCallBack callBack);

	void send(ProjoList write, boolean isSync);
}
