/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.media.listeners;

public interface OnMetadataChangeListener {
    /** A missing text is null, a missing duration 0. */
    void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration);
}
