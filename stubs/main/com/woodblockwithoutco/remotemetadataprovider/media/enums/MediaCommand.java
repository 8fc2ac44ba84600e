/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.media.enums;

/** The commands a player can be sent. */
public enum MediaCommand {
    PLAY, PAUSE, PLAY_PAUSE, STOP, PREVIOUS, NEXT, REWIND, FAST_FORWARD
}
