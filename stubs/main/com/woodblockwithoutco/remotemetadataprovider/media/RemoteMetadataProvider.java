/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller. This older API hands everything on to the
 * v18 provider (its caller never runs above API 17 anyway).
 */
package com.woodblockwithoutco.remotemetadataprovider.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.ArrayList;
import java.util.List;

public class RemoteMetadataProvider {
    private static RemoteMetadataProvider sInstance;

    private final com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider mProvider;

    private RemoteMetadataProvider(Context context) {
        mProvider = com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider.getInstance(context);
    }

    public static synchronized RemoteMetadataProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteMetadataProvider(context);
        }
        return sInstance;
    }

    public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        mProvider.setOnMetadataChangeListener(listener::onMetadataChanged);
    }

    public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        mProvider.setOnArtworkChangeListener(listener::onArtworkChanged);
    }

    public void setOnRemoteControlFeaturesChangeListener(OnRemoteControlFeaturesChangeListener listener) {
        mProvider.setOnRemoteControlFeaturesChangeListener(features -> {
            List<RemoteControlFeature> list = new ArrayList<RemoteControlFeature>();
            for (Enum<?> feature : features) {
                list.add(RemoteControlFeature.valueOf(feature.name()));
            }
            listener.onFeaturesChanged(list);
        });
    }

    public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        mProvider.setOnPlaybackStateChangeListener(
                (state, position, speed) -> listener.onPlaybackStateChanged(PlayState.valueOf(state.name())));
    }

    public void acquireRemoteControls() {
        mProvider.acquireRemoteControls();
    }

    public void dropRemoteControls(boolean forgetClient) {
        mProvider.dropRemoteControls(forgetClient);
    }

    public boolean sendMediaCommand(MediaCommand command) {
        return mProvider.sendMediaCommand(v18(command));
    }

    public void sendBroadcastMediaCommand(MediaCommand command) {
        mProvider.sendBroadcastMediaCommand(v18(command));
    }

    public Intent getCurrentClientIntent() throws PackageManager.NameNotFoundException {
        return mProvider.getCurrentClientIntent();
    }

    public boolean isClientActive() {
        return mProvider.isClientActive();
    }

    private static com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand v18(MediaCommand command) {
        return com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand.valueOf(command.name());
    }
}
