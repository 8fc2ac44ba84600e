/*
 * Base class a sync module extends. DefaultSyncManager keys it by getName() and calls onCreate
 * when it is registered. It then calls onConnectivityStateChange and onFeatureStateChange as
 * things change, and createTransaction once for each list the watch sends to it.
 */
package cn.solvodor.indroidsync;

import android.content.Context;

import java.util.UUID;

/**
 * A named part of the sync service. The watch addresses it by name; its features are switched
 * through DefaultSyncManager.
 */
public abstract class Module {
	private final String mName;
	private final String[] mFeatures;

	public Module(String name) {
		this(name, new String[0]);
	}

	public Module(String name, String[] features) {
		mName = name;
		mFeatures = features;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Package-private: setFeatureEnabled reads it to choose which modules to notify, and the array
	 * is kept as it was passed.
	 */
	String[] getFeatures() {
		return mFeatures;
	}

	protected abstract Transaction createTransaction();

	/**
	 * Called once, when the module is registered.
	 */
	protected void onCreate(Context context) {
	}

	protected void onConnectivityStateChange(boolean connected) {
	}

	protected void onFeatureStateChange(String feature, boolean enabled) {
	}

	public DefaultSyncManager.OnChannelCallBack getChannelCallBack(UUID uuid) {
		return null;
	}
}
