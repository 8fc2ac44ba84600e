/*
 * A UUID-identified link that sends ProjoLists and can be closed.
 */
package cn.solvodor.indroidsync.transport;

import cn.solvodor.indroidsync.data.ProjoList;

import java.util.UUID;

public interface BluetoothChannel {
	UUID getUUID();

	void send(ProjoList list);

	void close();
}
