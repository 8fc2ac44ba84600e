/*
 * Builds every shared channel UUID from one fixed pattern by putting the channel number, as four
 * hex digits, into the first group.
 */
package cn.solvodor.indroidsync;

import java.util.UUID;

/**
 * The channel UUIDs that phone and watch share. Channel 1 is the main channel, the one the phone
 * listens on.
 */
public class Enviroment {
	private static final Enviroment sDefault = new Enviroment();

	private static final String UUID_FORMAT = "0101%04x-afac-11de-8a39-0800200c9a66";

	public static Enviroment getDefault() {
		return sDefault;
	}

	/**
	 * Both ends of the link use the same UUID for a channel, so the side flag does not change it.
	 */
	public UUID getUUID(int channel, boolean client) {
		// Example: channel 1 gives 01010001-afac-11de-8a39-0800200c9a66, and channel 26 gives
		// 0101001a-afac-11de-8a39-0800200c9a66.
		return UUID.fromString(String.format(UUID_FORMAT, channel));
	}

	public boolean isMainChannel(UUID uuid, boolean client) {
		return getUUID(1, client).equals(uuid);
	}
}
