/*
 * Replacement of the remote metadata provider library (not served by a registry), written from
 * its callers in com.evsavan.media.remotecontroller. It hands on to Android's media framework: the
 * active media session (MediaSessionManager, MediaController) gives the metadata, artwork, play
 * state and features; commands go to the player as media key events through AudioManager, or as
 * an ACTION_MEDIA_BUTTON broadcast.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.MediaCommand;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.PlayState;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.enums.RemoteControlFeature;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnPlaybackStateChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnRemoteControlFeaturesChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the active media session (the client) while remote controls are acquired and reports
 * its state to the listeners, on the main thread.
 */
public class RemoteMetadataProvider {
    private static RemoteMetadataProvider sInstance;

    private final Context mContext;
    private final MediaSessionManager mSessionManager;
    private final AudioManager mAudioManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnMetadataChangeListener mMetadataListener;
    private OnArtworkChangeListener mArtworkListener;
    private OnRemoteControlFeaturesChangeListener mFeaturesListener;
    private OnPlaybackStateChangeListener mPlaybackListener;

    private volatile MediaController mClient;
    private boolean mAcquired;

    private final MediaSessionManager.OnActiveSessionsChangedListener mSessionsListener =
            new MediaSessionManager.OnActiveSessionsChangedListener() {
                @Override
                public void onActiveSessionsChanged(List<MediaController> controllers) {
                    attach(controllers == null || controllers.isEmpty() ? null : controllers.get(0), false);
                }
            };

    private final MediaController.Callback mCallback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            reportMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            reportPlaybackState(state);
        }

        @Override
        public void onSessionDestroyed() {
            attach(null, false);
        }
    };

    private RemoteMetadataProvider(Context context) {
        mContext = context;
        mSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RemoteMetadataProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteMetadataProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        mMetadataListener = listener;
    }

    public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        mArtworkListener = listener;
    }

    public void setOnRemoteControlFeaturesChangeListener(OnRemoteControlFeaturesChangeListener listener) {
        mFeaturesListener = listener;
    }

    public void setOnPlaybackStateChangeListener(OnPlaybackStateChangeListener listener) {
        mPlaybackListener = listener;
    }

    /**
     * Follows the active sessions from now on and attaches to the most recent one, whose current
     * state is reported at once.
     */
    public void acquireRemoteControls() {
        boolean wasAcquired = mAcquired;
        if (!wasAcquired) {
            mSessionManager.addOnActiveSessionsChangedListener(mSessionsListener, null, mHandler);
            mAcquired = true;
        }
        List<MediaController> sessions = mSessionManager.getActiveSessions(null);
        attach(sessions.isEmpty() ? null : sessions.get(0), !wasAcquired);
    }

    /**
     * Stops following the sessions and the client. With forgetClient the client is forgotten too,
     * so no client is active until controls are acquired again.
     */
    public void dropRemoteControls(boolean forgetClient) {
        if (mAcquired) {
            mSessionManager.removeOnActiveSessionsChangedListener(mSessionsListener);
            mAcquired = false;
        }
        MediaController client = mClient;
        if (client != null) {
            client.unregisterCallback(mCallback);
            if (forgetClient) {
                mClient = null;
            }
        }
    }

    /**
     * Sends the command's key (down and up) to the player; false when no client is active.
     */
    public boolean sendMediaCommand(MediaCommand command) {
        if (mClient == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        int code = keyCode(command);
        mAudioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        mAudioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        return true;
    }

    /**
     * Broadcasts the command's key (down and up) to whatever receives media buttons.
     */
    public void sendBroadcastMediaCommand(MediaCommand command) {
        int code = keyCode(command);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
            mContext.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * The launch intent of the client's app, null without a client.
     */
    public Intent getCurrentClientIntent() throws PackageManager.NameNotFoundException {
        MediaController client = mClient;
        if (client == null) {
            return null;
        }
        PackageManager pm = mContext.getPackageManager();
        pm.getPackageInfo(client.getPackageName(), 0);
        return pm.getLaunchIntentForPackage(client.getPackageName());
    }

    public boolean isClientActive() {
        return mClient != null;
    }

    private void attach(MediaController controller, boolean again) {
        MediaController old = mClient;
        if (!again && old != null && controller != null
                && old.getSessionToken().equals(controller.getSessionToken())) {
            return;
        }
        if (old != null) {
            old.unregisterCallback(mCallback);
        }
        mClient = controller;
        if (controller != null) {
            controller.registerCallback(mCallback, mHandler);
            reportMetadata(controller.getMetadata());
            reportPlaybackState(controller.getPlaybackState());
        }
    }

    private void reportMetadata(MediaMetadata m) {
        if (mMetadataListener != null) {
            mMetadataListener.onMetadataChanged(
                    m == null ? null : m.getString(MediaMetadata.METADATA_KEY_ARTIST),
                    m == null ? null : m.getString(MediaMetadata.METADATA_KEY_TITLE),
                    m == null ? null : m.getString(MediaMetadata.METADATA_KEY_ALBUM),
                    m == null ? null : m.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST),
                    m == null ? 0 : m.getLong(MediaMetadata.METADATA_KEY_DURATION));
        }
        if (mArtworkListener != null) {
            Bitmap art = m == null ? null : m.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (art == null && m != null) {
                art = m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            }
            mArtworkListener.onArtworkChanged(art);
        }
    }

    private void reportPlaybackState(PlaybackState state) {
        if (mFeaturesListener != null) {
            long actions = state == null ? 0 : state.getActions();
            List<RemoteControlFeature> features = new ArrayList<RemoteControlFeature>();
            for (RemoteControlFeature feature : RemoteControlFeature.values()) {
                if ((actions & action(feature)) != 0) {
                    features.add(feature);
                }
            }
            mFeaturesListener.onFeaturesChanged(features);
        }
        if (mPlaybackListener != null) {
            mPlaybackListener.onPlaybackStateChanged(playState(state),
                    state == null ? 0 : state.getPosition(), state == null ? 0 : state.getPlaybackSpeed());
        }
    }

    private static PlayState playState(PlaybackState state) {
        switch (state == null ? PlaybackState.STATE_NONE : state.getState()) {
            case PlaybackState.STATE_PLAYING:
                return PlayState.PLAYING;
            case PlaybackState.STATE_PAUSED:
                return PlayState.PAUSED;
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
                return PlayState.BUFFERING;
            case PlaybackState.STATE_FAST_FORWARDING:
                return PlayState.FAST_FORWARDING;
            case PlaybackState.STATE_REWINDING:
                return PlayState.REWINDING;
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
            case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                return PlayState.SKIPPING_FORWARDS;
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                return PlayState.SKIPPING_BACKWARDS;
            case PlaybackState.STATE_ERROR:
                return PlayState.ERROR;
            default:
                return PlayState.STOPPED;
        }
    }

    private static long action(RemoteControlFeature feature) {
        switch (feature) {
            case USES_PAUSE:
                return PlaybackState.ACTION_PAUSE;
            case USES_PLAY:
                return PlaybackState.ACTION_PLAY;
            case USES_PLAY_PAUSE:
                return PlaybackState.ACTION_PLAY_PAUSE;
            case USES_STOP:
                return PlaybackState.ACTION_STOP;
            case USES_PREVIOUS:
                return PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            case USES_NEXT:
                return PlaybackState.ACTION_SKIP_TO_NEXT;
            case USES_REWIND:
                return PlaybackState.ACTION_REWIND;
            default:
                return PlaybackState.ACTION_FAST_FORWARD;
        }
    }

    private static int keyCode(MediaCommand command) {
        switch (command) {
            case PLAY:
                return KeyEvent.KEYCODE_MEDIA_PLAY;
            case PAUSE:
                return KeyEvent.KEYCODE_MEDIA_PAUSE;
            case PLAY_PAUSE:
                return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case STOP:
                return KeyEvent.KEYCODE_MEDIA_STOP;
            case PREVIOUS:
                return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            case NEXT:
                return KeyEvent.KEYCODE_MEDIA_NEXT;
            case REWIND:
                return KeyEvent.KEYCODE_MEDIA_REWIND;
            default:
                return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        }
    }
}
