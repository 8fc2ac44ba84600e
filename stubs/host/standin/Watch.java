/*
 * Stand-in for the watch: the other end of the phone's Bluetooth channels, on Robolectric's
 * Bluetooth sockets. It connects to the channel the phone listens on (or takes the end of one the
 * phone opened), sends ProjoLists to the phone and collects what the phone sends, Java-serialized
 * as the phone's transport writes them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Enviroment;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Watch {
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final long TIMEOUT = 10000;

	private final BluetoothSocket mSocket;
	private final ObjectOutputStream mOut;
	private final LinkedBlockingQueue<ProjoList> mReceived = new LinkedBlockingQueue<>();
	private volatile boolean mClosed;

	private Watch(BluetoothSocket socket) throws IOException {
		mSocket = socket;
		mOut = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		mOut.flush();
		java.lang.Thread reader = new java.lang.Thread(this::read, "watch-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** The phone locks this watch's address and listens; the watch connects; the phone reports connected. */
	public static Watch connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		DefaultSyncManager.getDefault().connect(ADDRESS);
		Watch watch = accept();
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "sync_connectivity_true_action".equals(i.getAction())));
		return watch;
	}

	/** Connects to the phone's main channel once the phone listens on it. */
	public static Watch accept() {
		UUID uuid = Enviroment.getDefault().getUUID(1, false);
		until(() -> WatchAdapterShadow.LISTENING.containsKey(uuid));
		BluetoothServerSocket server = WatchAdapterShadow.LISTENING.remove(uuid);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		try {
			return new Watch(shadowOf(server).deviceConnected(device));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The watch's end of the private channel that the phone opened to it. */
	public static Watch privateChannel(UUID uuid) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		try {
			return new Watch(device.createRfcommSocketToServiceRecord(uuid));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public void send(String module, Projo... projos) {
		try {
			mOut.writeObject(new ProjoList(module, new ArrayList<>(Arrays.asList(projos)), null));
			mOut.reset();
			mOut.flush();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The next list the phone sent to this module; fails after 10 s. */
	public ProjoList receive(String module) {
		ProjoList list = poll(module, TIMEOUT);
		if (list == null) {
			throw new AssertionError("nothing for " + module);
		}
		return list;
	}

	/** The next list the phone sent to this module, or null when none came in ms. */
	public ProjoList poll(String module, long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			ProjoList list;
			try {
				list = mReceived.poll(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (list != null && module.equals(list.getModule())) {
				return list;
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The watch ends the link. */
	public void disconnect() {
		mClosed = true;
		try {
			mSocket.close();
			mOut.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				java.lang.Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void read() {
		try {
			ObjectInputStream in = new ObjectInputStream(shadowOf(mSocket).getOutputStreamSink());
			while (!mClosed) {
				try {
					mReceived.add((ProjoList) in.readObject());
				} catch (IOException e) {
					// The pipe reports a writer thread that ended while nothing was waiting.
					if (mClosed || !"Write end dead".equals(e.getMessage())
							&& !"Pipe broken".equals(e.getMessage())) {
						return;
					}
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// the link ended
		}
	}
}
