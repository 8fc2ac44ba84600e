/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;

import java.util.List;

public interface OnRemoteControlFeaturesChangeListener {
    /** The whole set of features the player now takes. */
    void onFeaturesChanged(List<RemoteControlFeature> features);
}
