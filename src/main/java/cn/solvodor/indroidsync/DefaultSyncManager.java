/*
 * Process-wide hub between the modules and the Bluetooth channel manager. init builds it together
 * with its transport, and modules register under their names. Requests become ProjoLists sent
 * through the channel manager, or through a single channel chosen by UUID. Incoming lists and
 * connection changes come back through onRetrive and onStateChanged, which hand them to the named
 * module or to every module and broadcast the connection state. Feature switches live in the
 * "features" preferences.
 */
package cn.solvodor.indroidsync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;
import cn.solvodor.indroidsync.transport.BluetoothChannel;
import cn.solvodor.indroidsync.transport.BluetoothChannelManager;
import cn.solvodor.indroidsync.transport.BluetoothTransport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sync core: keeps the registered modules, sends their requests to the watch and hands what
 * the watch sends to the module of its name.
 */
public class DefaultSyncManager {
	private static final String TAG = "DefaultSyncManager";

	/**
	 * Receives one channel's events; a module supplies it through getChannelCallBack when
	 * createChannel is called for that UUID.
	 */
	public interface OnChannelCallBack {
		void onRetrive(ProjoList list);

		void onDestory();

		void onCreateComplete(boolean success, boolean reconnected);
	}

	private static DefaultSyncManager sDefault;

	private final Context mContext;
	private final BluetoothChannelManager mChannelManager;
	/**
	 * Keyed by Module.getName(); the concurrent map lets dispatch look up or iterate while a
	 * module is being registered, without a ConcurrentModificationException.
	 */
	private final Map<String, Module> mModules = new ConcurrentHashMap<String, Module>();
	private final SharedPreferences mFeatures;
	/**
	 * Written by connect and read through getLockedAddress; volatile so a read on another thread
	 * sees the latest address.
	 */
	private volatile String mLockedAddress;

	private DefaultSyncManager(Context context) {
		mContext = context;
		mFeatures = context.getSharedPreferences("features", Context.MODE_PRIVATE);
		mChannelManager = new BluetoothTransport(context, this).getChannelManager();
	}

	/**
	 * Creates the manager of this process with its Bluetooth transport.
	 */
	public static synchronized DefaultSyncManager init(Context context) {
		// Each call replaces the previous instance; the application context is kept so that the
		// singleton holds on to no activity or service.
		sDefault = new DefaultSyncManager(context.getApplicationContext());
		return sDefault;
	}

	public static DefaultSyncManager getDefault() {
		return sDefault;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * A module registered under a name already taken replaces the earlier one in the map; onCreate
	 * runs after the put, so the module can already be found by name.
	 */
	public void registerModule(Module module) {
		mModules.put(module.getName(), module);
		module.onCreate(mContext);
	}

	/**
	 * Locks the watch's address and listens on the main channel; the watch then connects. Until
	 * it does, it is not connected: "sync_connectivity_false_action" says so.
	 */
	public void connect(String address) {
		// The address is stored before the broadcast and before prepare is called, so
		// getLockedAddress already returns it when the watch connects.
		mLockedAddress = address;
		mContext.sendBroadcast(new Intent("sync_connectivity_false_action"));
		mChannelManager.prepare("setup");
	}

	public String getLockedAddress() {
		return mLockedAddress;
	}

	public void request(Config config, Projo data) {
		ArrayList<Projo> datas = new ArrayList<Projo>(1);
		datas.add(data);
		request(config, datas);
	}

	public void request(Config config, ArrayList<Projo> datas) {
		mChannelManager.send(new ProjoList(config.mModule, datas, config.mCallback), false);
	}

	public void requestChannel(Config config, ArrayList<Projo> datas, UUID uuid) {
		ProjoList list = new ProjoList(config.mModule, datas, config.mCallback);
		BluetoothChannel channel = mChannelManager.getChannel(uuid);
		// Only an existing channel for the UUID gets the list; otherwise a set callback is sent
		// back at once with arg1 -1 and nothing is sent.
		if (channel != null) {
			channel.send(list);
		} else if (config.mCallback != null) {
			config.mCallback.arg1 = -1;
			config.mCallback.sendToTarget();
		}
	}

	public void createChannel(String module, UUID uuid) {
		// The module must be registered under that name; the callback it returns for the uuid,
		// null by default, is what the channel reports to.
		mChannelManager.createChannel(uuid, mModules.get(module).getChannelCallBack(uuid));
	}

	public void destoryChannel(String module, UUID uuid) {
		mChannelManager.destoryChannle(uuid);
	}

	/**
	 * A feature that was never set counts as on.
	 */
	public boolean isFeatureEnabled(String feature) {
		return mFeatures.getBoolean(feature, true);
	}

	public void setFeatureEnabled(String feature, boolean enabled) {
		// commit writes before the modules are told, so a module that calls isFeatureEnabled in
		// its callback sees the new value; modules are told even when the value did not change.
		mFeatures.edit().putBoolean(feature, enabled).commit();
		for (Module module : mModules.values()) {
			// Only modules that list the feature as an equal string are told, so a module built
			// without features is never told.
			if (Arrays.asList(module.getFeatures()).contains(feature)) {
				module.onFeatureStateChange(feature, enabled);
			}
		}
	}

	/**
	 * The channel manager's state: 4 when the watch connected, 3 when the channels were cleared.
	 */
	public void onStateChanged(int state) {
		// Any other state, 2 for example, changes nothing and sends no broadcast.
		if (state != 4 && state != 3) {
			return;
		}
		boolean connected = state == 4;
		Log.i(TAG, "connectivity: " + connected);
		for (Module module : mModules.values()) {
			module.onConnectivityStateChange(connected);
		}
		Intent intent = new Intent("receiver.action.STATE_CHANGE");
		intent.putExtra("extra_state", connected ? 12 : 10);
		mContext.sendBroadcast(intent);
		mContext.sendBroadcast(new Intent(connected ? "sync_connectivity_true_action"
				: "sync_connectivity_false_action"));
	}

	/**
	 * A list from the watch goes to a new transaction of the module it names.
	 */
	public void onRetrive(ProjoList list) {
		Module module = mModules.get(list.getModule());
		if (module == null) {
			Log.w(TAG, "no module " + list.getModule());
			return;
		}
		// Every incoming list gets a fresh transaction, created with a Config for the same module
		// and no callback, then started with the list's Projos.
		Transaction transaction = module.createTransaction();
		transaction.onCreate(new Config(list.getModule()), mContext);
		transaction.onStart(list.getDatas());
	}
}
