/*
 * Wraps a RemoteMetadataProvider in one process-wide controller that sends media commands to the
 * current player and turns the provider's callbacks into cached state. getController creates the
 * instance, and the constructor registers four provider listeners. Those callbacks update
 * mMetadata, mSupportFeatures and mIsPlaying, then notify the single listener registered for each
 * kind of change. Callers read the cached state through supportFeature and isPlayerPlaying, so the
 * values are only as fresh as the last callback. Command methods come in pairs: request* sends to
 * the current client and reports success, while broadcast* sends a broadcast command and reports
 * nothing.
 */
package com.evsavan.media.remotecontroller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.woodblockwithoutco.remotemetadataprovider.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.List;

/**
 * Remote Media Control.
 */
public class RemoteMediaController {

    private static final String TAG = "RemoteMediaController";

    /**
     * Uses Features
     **/
    public static final int FEATURE_PAUSE = 1;
    /**
     * Each feature constant is a distinct single bit, spaced three bits apart, so they can be ORed
     * into one mask; for example, PLAY plus NEXT gives 8 | 32768 = 32776.
     */
    public static final int FEATURE_PLAY = 1 << 3;
    public static final int FEATURE_PLAY_PAUSE = 1 << 6;
    public static final int FEATURE_STOP = 1 << 9;
    public static final int FEATURE_PREVIOUS = 1 << 12;
    public static final int FEATURE_NEXT = 1 << 15;
    public static final int FEATURE_REWIND = 1 << 18;
    public static final int FEATURE_FORWARD = 1 << 21;


    /**
     * Play State
     **/
    public static final int STATE_BUFFERING = 1;
    /**
     * The state constants are also distinct single bits, so they can be combined in one mask
     * without colliding.
     */
    public static final int STATE_PAUSED = 1 << 9;
    public static final int STATE_PLAYING = 1 << 12;
    public static final int STATE_REWINDING = 1 << 15;
    public static final int STATE_SKIPPING_BACKWARDS = 1 << 18;
    public static final int STATE_SKIPPING_FORWARDS = 1 << 21;
    public static final int STATE_STOPPED = 1 << 24;
    public static final int STATE_FAST_FORWARDING = 1 << 6;
    public static final int STATE_ERROR = 1 << 3;


    /**
     * Metadata Change Listener
     */
    public static interface OnMediaMetadataChangeListener {
        /**
         * The same mMetadata instance is passed on every call and is changed in place, so a
         * listener that keeps the reference will see later updates.
         */
        public void onMetadataChanged(Metadata data);

        /**
         * The artwork is passed straight through and never cached by this class.
         */
        public void onMetadataArtworkChanged(Bitmap artwork);
    }

    /**
     * Support Features Change Listener
     */
    public static interface OnSupportFeaturesChangeListener {
        public void onFeaturesChanged();
    }

    /**
     * Play State Change Listener
     */
    public static interface OnPlayStateChangeListener {
        public void onStateChanged();
    }

    /**
     * Lazily filled by getController and never cleared afterwards.
     */
    private static RemoteMediaController sInstance;

    /**
     * Holds the application context rather than the caller's context, because the instance lives
     * in a static field for the life of the process.
     */
    protected Context mContext;
    /**
     * Set to true only when the last reported state was PLAYING; every other state, BUFFERING
     * included, leaves it false.
     */
    protected boolean mIsPlaying;
    /**
     * A bitmask built from the FEATURE_* bits and rebuilt from scratch on each features callback.
     */
    protected int mSupportFeatures;
    protected Metadata mMetadata;
    /**
     * Each listener slot holds one listener; a setter replaces the previous one, and null turns
     * notifications off.
     */
    protected OnMediaMetadataChangeListener mMetadataChangeListener;
    protected OnSupportFeaturesChangeListener mSupportFeaturesChangeListener;
    protected OnPlayStateChangeListener mPlayStateChangeListener;

    private RemoteMetadataProvider mProvider;

    /**
     * mMetadata is created before the provider is set up, so a metadata callback always has an
     * object to fill in.
     */
    protected RemoteMediaController(Context context) {
        mContext = context.getApplicationContext();
        mMetadata = new Metadata();
        setupRemoteControlProvider();
    }

    protected void setupRemoteControlProvider() {
        // On API levels above 17 the constructor throws, so getController propagates the exception
        // and sInstance stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            throw new RuntimeException("Unsupported API level! Maximum supported API level is 17");

        mProvider = RemoteMetadataProvider.getInstance(mContext);

        // The anonymous listeners delegate through RemoteMediaController.this, so a subclass that
        // overrides metadataChanged or artworkChanged receives these callbacks.
        mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {
            @Override
            public void onMetadataChanged(String artist, String title, String album, String albumArtist, long duration) {
                RemoteMediaController.this.metadataChanged(artist, title, album, albumArtist, duration);
            }
        });

        mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {
            @Override
            public void onArtworkChanged(Bitmap artwork) {
                RemoteMediaController.this.artworkChanged(artwork);
            }
        });

        mProvider.setOnRemoteControlFeaturesChangeListener(new OnRemoteControlFeaturesChangeListener() {
            @Override
            public void onFeaturesChanged(List<RemoteControlFeature> usesFeatures) {
                Log.i(TAG, "Remote Control Features Changed!!");

                // The mask is cleared before it is rebuilt, so a feature the player stops
                // reporting is dropped; an empty list leaves the mask at 0.
                mSupportFeatures = 0;

                StringBuilder message = new StringBuilder();
                message.append("Uses Features:\n");

                // Features with no matching branch appear in the log message but add no bit to the
                // mask.
                for (RemoteControlFeature feature : usesFeatures) {
                    message.append(feature.name()).append(",");

                    if (feature == RemoteControlFeature.USES_PAUSE) {
                        mSupportFeatures |= FEATURE_PAUSE;
                    } else if (feature == RemoteControlFeature.USES_PLAY) {
                        mSupportFeatures |= FEATURE_PLAY;
                    } else if (feature == RemoteControlFeature.USES_PLAY_PAUSE) {
                        mSupportFeatures |= FEATURE_PLAY_PAUSE;
                    } else if (feature == RemoteControlFeature.USES_STOP) {
                        mSupportFeatures |= FEATURE_STOP;
                    } else if (feature == RemoteControlFeature.USES_PREVIOUS) {
                        mSupportFeatures |= FEATURE_PREVIOUS;
                    } else if (feature == RemoteControlFeature.USES_NEXT) {
                        mSupportFeatures |= FEATURE_NEXT;
                    } else if (feature == RemoteControlFeature.USES_REWIND) {
                        mSupportFeatures |= FEATURE_REWIND;
                    } else if (feature == RemoteControlFeature.USES_FAST_FORWARD) {
                        mSupportFeatures |= FEATURE_FORWARD;
                    }
                }

                Log.d(TAG, message.toString());

                // The listener is called only after the mask is complete, so supportFeature
                // already returns the new values when onFeaturesChanged runs.
                if (mSupportFeaturesChangeListener != null) {
                    mSupportFeaturesChangeListener.onFeaturesChanged();
                }
            }
        });

        mProvider.setOnPlaybackStateChangeListener(new OnPlaybackStateChangeListener() {
            @Override
            public void onPlaybackStateChanged(PlayState playbackState) {
                Log.i(TAG, "PlayState Changed!!");
                Log.d(TAG, "State " + playbackState.name());

                mIsPlaying = false;

                if (playbackState == PlayState.PLAYING)
                    mIsPlaying = true;

                // The listener gets no arguments; it must read the new state through
                // isPlayerPlaying.
                if (mPlayStateChangeListener != null)
                    mPlayStateChangeListener.onStateChanged();
            }
        });

    }

    /**
     * This is a lazy singleton with no locking. The application context of the first call's
     * context is kept for the process lifetime, and the context passed on later calls is ignored.
     */
    public static RemoteMediaController getController(Context context) {
        // There is no locking, so two threads calling this at the same time could each build an
        // instance, and only the last one would be kept.
        if (sInstance == null)
            sInstance = new RemoteMediaController(context);
        return sInstance;
    }

    public void acquireControl() {
        Log.i(TAG, "Request Acquire Control!");
        try {
            // Only Error is caught here; it is logged and not rethrown, and exceptions still
            // propagate to the caller.
            mProvider.acquireRemoteControls();
        } catch (Error e) {
            Log.w(TAG, e);
        }

    }

    public void releaseControl() {
        Log.i(TAG, "Request Release Control!");
        try {
            mProvider.dropRemoteControls(true);
        } catch (Error e) {
            Log.w(TAG, e);
        }
    }

    public boolean requestPause() {
        Log.i(TAG, "Request Pause!");
        try {
            // Returns true only when the provider reports that the command was sent; a false
            // result or a caught Error both end in the false return below. The other request
            // methods follow the same pattern.
            if (!mProvider.sendMediaCommand(MediaCommand.PAUSE))
                Log.w(TAG, "Failed to send PAUSE!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastPause() {
        // Unlike requestPause, this has no try/catch, so an Error from the provider reaches the
        // caller.
        mProvider.sendBroadcastMediaCommand(MediaCommand.PAUSE);
        Log.d(TAG, "Broadcasted PAUSE!");
    }

    public boolean requestPlay() {
        Log.i(TAG, "Request Play!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PLAY))
                Log.w(TAG, "Failed to send PLAY!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastPlay() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY);
        Log.d(TAG, "Broadcasted PLAY");
    }

    public boolean requestPlayPause() {
        Log.i(TAG, "Request PlayPause!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PLAY_PAUSE))
                Log.w(TAG, "Failed to send PLAY_PAUSE!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastPlayPause() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PLAY_PAUSE);
        Log.d(TAG, "Broadcasted PLAY_PAUSE!");
    }

    public boolean requestStop() {
        Log.i(TAG, "Request Stop!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.STOP))
                Log.w(TAG, "Failed to send STOP!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastStop() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.STOP);
        Log.d(TAG, "Broadcasted STOP");
    }

    public boolean requestPrevious() {
        Log.i(TAG, "Request Previous!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.PREVIOUS))
                Log.w(TAG, "Failed to send PREVIOUS!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastPrevious() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.PREVIOUS);
        Log.d(TAG, "Broadcasted PREVIOUS");
    }

    public boolean requestNext() {
        Log.i(TAG, "Request Next!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.NEXT))
                Log.w(TAG, "Failed to send NEXT!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastNext() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.NEXT);
        Log.d(TAG, "Broadcasted NEXT");
    }

    public boolean requestRewind() {
        Log.i(TAG, "Request Rewind!");
        try {
            if (!mProvider.sendMediaCommand(MediaCommand.REWIND))
                Log.w(TAG, "Failed to send REWIND!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastRewind() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.REWIND);
        Log.d(TAG, "Broadcasted REWIND");
    }

    public boolean requestForward() {
        Log.i(TAG, "Request Forward!");
        try {
            // The "forward" request maps to MediaCommand.FAST_FORWARD, matching FEATURE_FORWARD.
            if (!mProvider.sendMediaCommand(MediaCommand.FAST_FORWARD))
                Log.w(TAG, "Failed to send FORWARD!");
            else
                return true;
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public void broadcastForward() {
        mProvider.sendBroadcastMediaCommand(MediaCommand.FAST_FORWARD);
        Log.d(TAG, "Broadcasted FORWARD");
    }

    public void openPlayer() {
        try {
            // When the provider has no client intent, this does nothing; a NameNotFoundException
            // from the lookup is logged instead of thrown.
            if (mProvider.getCurrentClientIntent() != null)
                mContext.startActivity(mProvider.getCurrentClientIntent());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to find player!", e);
        } catch (Error e) {
            Log.w(TAG, e);
        }
    }

    public boolean isPlayerActive() {
        try {
            // A caught Error is reported as an inactive player.
            return mProvider.isClientActive();
        } catch (Error e) {
            Log.w(TAG, e);
        }
        return false;
    }

    public boolean supportFeature(int feature) {
        // True if any bit of the argument is set in the mask, so a combined mask asks "any of
        // these" and 0 is always false; for example, with mask 32776, FEATURE_NEXT (32768) gives
        // true and FEATURE_STOP (512) gives false.
        return (mSupportFeatures & feature) != 0;
    }

    public boolean isPlayerPlaying() {
        // Returns the value cached by the last playback callback; it does not query the player.
        return mIsPlaying;
    }

    public void setOnMetadataChangeListener(OnMediaMetadataChangeListener listener) {
        mMetadataChangeListener = listener;
    }

    public void setOnSupportFeaturesChangeListener(OnSupportFeaturesChangeListener listener) {
        mSupportFeaturesChangeListener = listener;
    }

    public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        mPlayStateChangeListener = listener;
    }

    public RemoteMetadataProvider getProvider() {
        return mProvider;
    }

    /**
     * The shared Metadata object is overwritten field by field, then logged, and only then passed
     * to the listener, so the listener sees all five new values together.
     */
    protected void metadataChanged(String artist, String title, String album, String albumArtist, long duration) {
        Log.i(TAG, "Metadata Changed!!");
        mMetadata.setArtist(artist);
        mMetadata.setTitle(title);
        mMetadata.setAlbum(album);
        mMetadata.setAlbumArtist(albumArtist);
        mMetadata.setDuration(duration);
        Metadata.log(TAG, mMetadata);

        if (mMetadataChangeListener != null) {
            mMetadataChangeListener.onMetadataChanged(mMetadata);
        }
    }

    protected void artworkChanged(Bitmap artwork) {
        Log.i(TAG, "Metadata Artwork Changed!!");
        // The bitmap is only logged and forwarded to the listener, so there is no getter for the
        // last artwork.
        Log.d(TAG, "Artwork : " + artwork);

        if (mMetadataChangeListener != null) {
            mMetadataChangeListener.onMetadataArtworkChanged(artwork);
        }
    }
}
