/*
 * Stand-in for the watch's side of Bluetooth (with Watch): a Robolectric shadow of BluetoothAdapter
 * that remembers the RFCOMM server sockets the phone listens on, so that the watch can connect.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothAdapter.class)
public class WatchAdapterShadow extends ShadowBluetoothAdapter {
	static final Map<UUID, BluetoothServerSocket> LISTENING = new ConcurrentHashMap<>();

	@Implementation
	@Override
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
			throws IOException {
		BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		LISTENING.put(uuid, socket);
		return socket;
	}
}
