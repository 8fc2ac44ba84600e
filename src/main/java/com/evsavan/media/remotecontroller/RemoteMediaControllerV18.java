/*
 * Wraps a RemoteMetadataProvider from the v18 remote-control library behind the
 * RemoteMediaController base type, so callers can watch and steer whichever media player currently
 * holds remote controls. setupRemoteControlProvider creates the provider and registers four
 * listeners. Their callbacks flow back into the base class: metadata and artwork go to
 * metadataChanged and artworkChanged, while feature lists and play states become mSupportFeatures
 * and mIsPlaying, followed by the base listeners. Each command comes in two forms: request* sends
 * it to the current client, logs and swallows any Error and returns whether it went through;
 * broadcast* fires it with no error handling and no result. mProvider is only set by
 * setupRemoteControlProvider, so that method must run before any command or query here.
 */
package com.evsavan.media.remotecontroller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.List;

public class RemoteMediaControllerV18 extends RemoteMediaController
{
    private static final String TAG = "RemoteMediaControllerV18";

    /**
     * Assigned only in setupRemoteControlProvider; every other method dereferences it directly, so
     * calling one earlier throws a NullPointerException.
     */
    private RemoteMetadataProvider mProvider;

    /**
     * Null until the first getControllerInstance call, then kept in this static field for as long
     * as the class stays loaded.
     */
    private static RemoteMediaControllerV18 sInstance;

    /**
     * Returns the same shared object as getControllerInstance, typed as the base class so callers
     * need not depend on this subclass.
     */
    public static RemoteMediaController getController(Context context)
    {
        return RemoteMediaControllerV18.getControllerInstance(context);
    }

    /**
     * Public, so constructing directly gives an instance separate from the one held in sInstance.
     */
    public RemoteMediaControllerV18(Context context)
    {
        super(context);
    }

    @Override
    protected void setupRemoteControlProvider()
    {
        // JELLY_BEAN_MR2 is API level 18, which the v18 provider needs. On an older device this
        // throws before the provider class is touched.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            throw new RuntimeException("Unsupported API level! Minimum supported API level is " + Build.VERSION_CODES.JELLY_BEAN_MR2);
        }

        // Listeners registered below are set on this provider, so repeated setup calls re-register
        // them on whatever instance getInstance returns.
        mProvider = RemoteMetadataProvider.getInstance(mContext);

        mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {
            @Override
            public void onMetadataChanged(String artist, String trackTitle, String albumTitle, String albumArtist, long trackDuration) {
                metadataChanged(artist, trackTitle, albumTitle, albumArtist, trackDuration);
            }
        });

        mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {
            @Override
            public void onArtworkChanged(Bitmap artwork) {
                artworkChanged(artwork);
            }
        });

        mProvider.setOnRemoteControlFeaturesChangeListener(new OnRemoteControlFeaturesChangeListener() {
            @Override
            public void onFeaturesChanged(List<RemoteControlFeature> usesFeatures) {
                Log.i(TAG, "Remote Control Features Changed!!");
                // Cleared on every callback because the mask is rebuilt from the full list each
                // time, so features of a previous client do not linger. For example, [USES_PLAY,
                // USES_NEXT] yields FEATURE_PLAY | FEATURE_NEXT, and an empty list yields 0.
                mSupportFeatures = 0;
                StringBuilder builder = new StringBuilder();
                builder.append("Uses Features:\n");
                // Enum values not matched by any branch below are still written to the debug log
                // but add no bit to the mask.
                for(RemoteControlFeature feature : usesFeatures) {
                    // Each name is followed by a comma, including the last one.
                    builder.append(feature.name()).append(",");
                    if(feature == RemoteControlFeature.USES_PAUSE) {
                        mSupportFeatures |= FEATURE_PAUSE;
                    }
                    else if(feature == RemoteControlFeature.USES_PLAY) {
                        mSupportFeatures |= FEATURE_PLAY;
                    }
                    else if(feature == RemoteControlFeature.USES_PLAY_PAUSE) {
                        mSupportFeatures |= FEATURE_PLAY_PAUSE;
                    }
                    else if(feature == RemoteControlFeature.USES_STOP) {
                        mSupportFeatures |= FEATURE_STOP;
                    }
                    else if(feature == RemoteControlFeature.USES_PREVIOUS) {
                        mSupportFeatures |= FEATURE_PREVIOUS;
                    }
                    else if(feature == RemoteControlFeature.USES_NEXT) {
                        mSupportFeatures |= FEATURE_NEXT;
                    }
                    else if(feature == RemoteControlFeature.USES_REWIND) {
                        mSupportFeatures |= FEATURE_REWIND;
                    }
                    else if(feature == RemoteControlFeature.USES_FAST_FORWARD) {
                        // The library's fast-forward flag maps to the base class's FEATURE_FORWARD
                        // bit, mirroring requestForward sending FAST_FORWARD.
                        mSupportFeatures |= FEATURE_FORWARD;
                    }
                }
                Log.d(TAG, builder.toString());

                // The listener is optional, and the mask is updated before it is notified, so a
                // listener reading the features sees the new value.
                if(mSupportFeaturesChangeListener != null) {
                    mSupportFeaturesChangeListener.onFeaturesChanged();
                }
            }
        });

        mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener() {
            @Override
            public void onPlaybackStateChanged(PlayState state, long position, float playSpeed) {
                Log.i(TAG, "PlayState Changed!!");
                Log.d(TAG, "State " + state.name());

                // Only PLAYING counts as playing; every other state clears the flag. position and
                // playSpeed are received but not stored.
                mIsPlaying = false;
                if(state == PlayState.PLAYING) {
                    mIsPlaying = true;
                }

                if(mPlayStateChangeListener != null) {
                    mPlayStateChangeListener.onStateChanged();
                }
            }
        });
    }

    /**
     * Lazily creates one shared instance. Only the first caller's application context is used;
     * contexts passed on later calls are ignored.
     */
    public static RemoteMediaControllerV18 getControllerInstance(Context context)
    {
        if ( sInstance == null )
        {
            sInstance = new RemoteMediaControllerV18(context);
        }

        return sInstance;
    }

    @Override
    public void acquireControl()
    {
        Log.i(TAG, "Request Acquire Control!");
        // Only Error is caught here, so a RuntimeException from the provider still reaches the
        // caller.
        try {
            mProvider.acquireRemoteControls();
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void releaseControl()
    {
        Log.i(TAG, "Request Release Control!");
        try {
            mProvider.dropRemoteControls(true);
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean requestPause()
    {
        // Starts false so that a caught Error or a refused command both report failure.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Pause!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.PAUSE);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send PAUSE!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastPause()
    {
        // Unlike requestPause, this has no try block, so an Error from the provider propagates to
        // the caller.
        mProvider.sendBroadcastMediaCommand(MediaCommand.PAUSE);
        Log.d(TAG, "Broadcasted PAUSE!");
    }

    @Override
    public boolean requestPlay()
    {
        // Same request pattern as requestPause: false unless the provider confirms sending PLAY.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Play!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.PLAY);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send PLAY!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastPlay()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY);
        Log.d(TAG, "Broadcasted PLAY");
    }

    @Override
    public boolean requestPlayPause()
    {
        // PLAY_PAUSE lets the player decide whether to start or stop, and is useful when only
        // FEATURE_PLAY_PAUSE is advertised.
        boolean isSuccessful = false;
        Log.i(TAG, "Request PlayPause!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send PLAY_PAUSE!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastPlayPause()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY_PAUSE);
        Log.d(TAG, "Broadcasted PLAY_PAUSE!");
    }

    @Override
    public boolean requestStop()
    {
        // Returns false on refusal or on a caught Error; the two cases are told apart only by the
        // log message.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Stop!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.STOP);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send STOP!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastStop()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.STOP);
        Log.d(TAG, "Broadcasted STOP");
    }

    @Override
    public boolean requestPrevious()
    {
        // Same request pattern with PREVIOUS, checked against the FEATURE_PREVIOUS bit set by the
        // features listener.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Previous!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.PREVIOUS);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send PREVIOUS!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastPrevious()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PREVIOUS);
        Log.d(TAG, "Broadcasted PREVIOUS");
    }

    @Override
    public boolean requestNext()
    {
        // Same request pattern with NEXT; the result only says whether the command was sent, not
        // whether the track changed.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Next!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.NEXT);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send NEXT!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastNext()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.NEXT);
        Log.d(TAG, "Broadcasted NEXT");
    }

    @Override
    public boolean requestRewind()
    {
        // Same request pattern with REWIND; mIsPlaying is not updated here and changes only
        // through the playback-state callback.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Rewind!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.REWIND);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send REWIND!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastRewind()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.REWIND);
        Log.d(TAG, "Broadcasted REWIND");
    }

    @Override
    public boolean requestForward()
    {
        // Sends FAST_FORWARD, the command matching the FEATURE_FORWARD bit.
        boolean isSuccessful = false;
        Log.i(TAG, "Request Forward!");
        try {
            isSuccessful = mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD);
            if(!isSuccessful) {
                Log.w(TAG, "Failed to send FORWARD!");
            }
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isSuccessful;
    }

    @Override
    public void broadcastForward()
    {
        mProvider.sendBroadcastMediaCommand(MediaCommand.FAST_FORWARD);
        Log.d(TAG, "Broadcasted FORWARD");
    }

    @Override
    public void openPlayer()
    {
        try {
            // getCurrentClientIntent is called twice, once to test for null and once to launch. A
            // null result means there is no client, so nothing starts.
            if(mProvider.getCurrentClientIntent() != null) {
                mContext.startActivity(mProvider.getCurrentClientIntent());
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Raised by getCurrentClientIntent when the client's package cannot be resolved; it is
            // logged and the method returns without opening anything.
            Log.e(TAG, "Failed to find player!", e);
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public boolean isPlayerActive()
    {
        // Defaults to false, so a caught Error reports that no player is active.
        boolean isActive = false;
        try {
            isActive = mProvider.isClientActive();
        }
        catch(Error e) {
            Log.w(TAG, e);
        }
        return isActive;
    }

    /**
     * Returns null if setupRemoteControlProvider has not run yet.
     */
    public RemoteMetadataProvider getProviderV18()
    {
        return mProvider;
    }
}
