/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.media.enums.PlayState;

public interface OnPlaybackStateChangeListener {
    void onPlaybackStateChanged(PlayState state);
}
