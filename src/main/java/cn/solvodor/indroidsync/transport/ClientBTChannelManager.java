/*
 * Carries ChannelCreateData, an immutable pairing of a channel UUID with the OnChannelCallBack
 * that hears of that channel, passed around as a plain value.
 */
package cn.solvodor.indroidsync.transport;

import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;

import java.util.UUID;

public class ClientBTChannelManager {
	/**
	 * A request for a private channel: its UUID and who hears of it.
	 */
	public static class ChannelCreateData {
		public final UUID uuid;
		public final OnChannelCallBack callback;

		public ChannelCreateData(UUID uuid, OnChannelCallBack callback) {
			this.uuid = uuid;
			this.callback = callback;
		}
	}
}
