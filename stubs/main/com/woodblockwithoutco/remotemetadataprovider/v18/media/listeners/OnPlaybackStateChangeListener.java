/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;

public interface OnPlaybackStateChangeListener {
    /** The position is in milliseconds; the speed is 1 for normal playback. */
    void onPlaybackStateChanged(PlayState state, long position, float speed);
}
