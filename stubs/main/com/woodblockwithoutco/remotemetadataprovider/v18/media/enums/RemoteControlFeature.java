/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.enums;

/** The commands the player says it takes. */
public enum RemoteControlFeature {
    USES_PAUSE, USES_PLAY, USES_PLAY_PAUSE, USES_STOP, USES_PREVIOUS, USES_NEXT, USES_REWIND,
    USES_FAST_FORWARD
}
