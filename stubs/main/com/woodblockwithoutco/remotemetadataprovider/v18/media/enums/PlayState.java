/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

/** The player's play state. */
public enum PlayState {
    BUFFERING, PAUSED, PLAYING, REWINDING, SKIPPING_BACKWARDS, SKIPPING_FORWARDS, STOPPED,
    FAST_FORWARDING, ERROR
}
