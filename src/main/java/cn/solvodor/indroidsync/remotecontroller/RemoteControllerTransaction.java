/*
 * Bridges a platform media controller and the sync channel. Commands arrive in onStart as Projos
 * holding an integer under cmd, and handleControlCmd turns them into player requests, broadcast
 * fallbacks or music-stream volume changes. Controller listeners record changes in SavedInfo and
 * queue a send only when something really changed. Each outgoing message is a DefaultProjo keyed
 * by the string constants and passed to send. The single-thread executor runs those sends, the
 * replies to connect and retrieve requests, and the delayed re-acquire one at a time, in queue
 * order.
 */
package cn.solvodor.indroidsync.remotecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;

import com.evsavan.media.remotecontroller.Metadata;
import com.evsavan.media.remotecontroller.RemoteMediaController;
import com.evsavan.media.remotecontroller.RemoteMediaController.OnMediaMetadataChangeListener;
import com.evsavan.media.remotecontroller.RemoteMediaController.OnPlayStateChangeListener;
import com.evsavan.media.remotecontroller.RemoteMediaController.OnSupportFeaturesChangeListener;
import com.evsavan.media.remotecontroller.RemoteMediaControllerV18;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteControllerTransaction extends Transaction{
    private static final String TAG = "RemoteMediaController.Transaction";

	/**
	 * These are the Projo keys. The *_UPDATED keys mark which piece of state a message carries.
	 */
	private static final String CMD = "cmd";
    private static final String CONNECTED = "connected";
    private static final String PLAYER_ACTIVE = "playerActive";
    private static final String PLAY_STATE = "playState";
    private static final String METADATA = "metadata";
    private static final String METADATA_ARTWORK = "metadataArtwork";
    private static final String METADATA_UPDATED = "metadataUpdated";
    private static final String PLAY_STATE_UPDATED = "playStateUpdated";
    private static final String METADATA_ARTWORK_UPDATED = "metadataArtworkUpdated";

    private static final String VOLUME_UPDATED = "volumeUpdated";
    private static final String VOLUME_MAX = "volumeMax";
    private static final String VOLUME_CURRENT = "volumeCurrent";

    /**
     * Artwork is scaled to fit inside this box before being sent.
     */
    private static final int TARGET_COVER_WIDTH = 240;
    private static final int TARGET_COVER_HEIGHT = 240;
    
	/**
	 * These are the command codes read from the cmd key. A code without a case in handleControlCmd
	 * only triggers acquireControl.
	 */
	private static final int CMD_PAUSE = 1;
	private static final int CMD_PLAY = 2;
	private static final int CMD_PLAY_PAUSE = 3;
	private static final int CMD_STOP = 4;
	private static final int CMD_PREVIOUS = 5;
	private static final int CMD_NEXT = 6;
	private static final int CMD_REWIND = 7;
	private static final int CMD_FORWARD = 8;
    private static final int CMD_VOL_DOWN = 9;
    private static final int CMD_VOL_UP = 10;
    private static final int CMD_RETRIEVE_INFO = 11;
    private static final int CMD_CONNECTING = Integer.MAX_VALUE;

    private RemoteMediaController mController = null;
    private AudioManager mAudioManager;

    private ExecutorService mExecutorService;

    public RemoteControllerTransaction(Context context) {
        // API levels above JELLY_BEAN_MR1 (17) get the V18 controller and the rest get the older
        // one. The two conditions are complements, so exactly one assignment runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mController = RemoteMediaControllerV18.getControllerInstance(context);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mController = RemoteMediaController.getController(context);
        }

        // The listeners set here read mSavedInfo only when they fire.
        setupController(mController);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The executor has one worker thread, so queued tasks never overlap and run in the order
        // they were queued.
        mExecutorService = Executors.newSingleThreadExecutor();
        mSavedInfo = new SavedInfo();
    }

    @Override
    public void onCreate(Config config, Context context) {
        super.onCreate(config, context);

        Log.d(TAG, "onCreate!!");
    }

    //set Media Controller Listeners
    private void setupController(RemoteMediaController controller) {
        //Metadata Change Listener
        controller.setOnMetadataChangeListener(new OnMediaMetadataChangeListener() {
            @Override
            public void onMetadataChanged(Metadata meta) {
                // Comparing and saving happen on the listener's thread. The queued task reads the
                // saved object when it runs, so it sends whatever is saved at that moment.
                if (mSavedInfo.compareAndSaveMetadata(meta)) {
                    mExecutorService.execute(new Runnable() {
                        public void run() {
                            sendMetadata(mSavedInfo.metadata);
                        }
                    });
                }
            }

            @Override
            public void onMetadataArtworkChanged(Bitmap artwork) {
                if (mSavedInfo.compareAndSaveMetadataArtwork(artwork)) {
                    mExecutorService.execute(new Runnable() {
                        public void run() {
                            sendMetadataArtwork(mSavedInfo.metadataArtwork);
                        }
                    });
                }
            }
        });
        //Supported Features Change Listener
        controller.setOnSupportFeaturesChangeListener(new OnSupportFeaturesChangeListener() {
            
            // Feature changes are received but nothing is done with them.
            @Override
            public void onFeaturesChanged() {
            }
        });
        //Player State Change Listener
        controller.setOnPlayStateChangeListener(new OnPlayStateChangeListener() {
            @Override
            public void onStateChanged() {
                // The playing flag is queried from the controller, because the callback carries no
                // value.
                if (mSavedInfo.compareAndSavePlayState(mController.isPlayerPlaying())) {
                    mExecutorService.execute(new Runnable() {
                        public void run() {
                            sendPlayState(mSavedInfo.isPlaying);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each Projo must carry an Integer under cmd, which the cast unboxes. Commands are handled in
     * list order.
     */
    @Override
    public void onStart(ArrayList<Projo> datas) {
        super.onStart(datas);

        Log.d(TAG, "onStart!!");

        for(Projo projo : datas){
        	int cmd = (Integer)projo.get(CMD);
            handleControlCmd(cmd);
        }
    }

    //handle data
    private void handleControlCmd(int cmd) {
        // Every command, unknown codes included, first tries to take control when no player is
        // active.
        acquireControl();

        switch(cmd){
        case CMD_PLAY:
            Log.d(TAG, "Is Music Active : " + mAudioManager.isMusicActive());
            // The broadcast fallback runs only when the direct request returns false. For play it
            // is also skipped while music is already active, and for pause it runs only while
            // music is active.
            if (!mController.requestPlay() && !mAudioManager.isMusicActive()) {
                mController.broadcastPlay();
            }
        	break;
        case CMD_PAUSE:
            Log.d(TAG, "Is Music Active : " + mAudioManager.isMusicActive());
            if (!mController.requestPause() && mAudioManager.isMusicActive()) {
                mController.broadcastPause();
            }
        	break;
        case CMD_PLAY_PAUSE:
            // The remaining player commands fall back to a broadcast whenever the direct request
            // returns false.
            if (!mController.requestPlayPause()) {
                mController.broadcastPlayPause();
            }
        	break;
        case CMD_STOP:
            if (!mController.requestStop()) {
                mController.broadcastStop();
            }
        	break;
        case CMD_PREVIOUS:
            if (!mController.requestPrevious()) {
                mController.broadcastPrevious();
            }
        	break;
        case CMD_NEXT:
            if (!mController.requestNext()) {
                mController.broadcastNext();
            }
        	break;
        case CMD_REWIND:
            if (!mController.requestRewind()) {
                mController.broadcastRewind();
            }
        	break;
        case CMD_FORWARD:
            if (!mController.requestForward()) {
                mController.broadcastForward();
            }
        	break;
        case CMD_VOL_DOWN:
            Log.d(TAG, "Request Volume Donw!!");
            // Volume changes run on the calling thread. They move the music stream one step with
            // no flags, then report max and current, for example 15 and 7 after one step down from
            // 8.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_LOWER, 0);
            sendVolume();
            break;
        case CMD_VOL_UP:
            Log.d(TAG, "Request Volume Up!!");
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
                    AudioManager.ADJUST_RAISE, 0);
            sendVolume();
            break;
        case CMD_RETRIEVE_INFO:
            Log.d(TAG, "Request Retrieve Info!!");
            mExecutorService.execute(new Runnable() {
                public void run() {
                    // Only pieces whose updated flag is set are resent, and each flag is cleared
                    // after its send. The listener-driven sends never clear these flags, so a
                    // change they already pushed is sent again here.
                    if (mSavedInfo.metadataUpdated) {
                        sendMetadata(mSavedInfo.metadata);
                        mSavedInfo.metadataUpdated = false;
                    }
                    if (mSavedInfo.metadataArtworkUpdated) {
                        sendMetadataArtwork(mSavedInfo.metadataArtwork);
                        mSavedInfo.metadataArtworkUpdated = false;
                    }
                    if (mSavedInfo.playStateUpdated) {
                        sendPlayState(mSavedInfo.isPlaying);
                        mSavedInfo.playStateUpdated = false;
                    }
                }
            });
            break;
        case CMD_CONNECTING:
            Log.d(TAG, "Request Connect!!");
            mExecutorService.execute(new Runnable() {
                public void run() {
                    // With no active player, the playing state falls back to whether any music is
                    // active. The saved state is then reset, so the next listener event counts as
                    // a change.
                    boolean isPlayerActive = mController.isPlayerActive();
                    boolean isPlaying = isPlayerActive ? mController.isPlayerPlaying() 
                            : mAudioManager.isMusicActive();
                    sendConnected(isPlayerActive, isPlaying);
                    if (!isPlayerActive) {
                        mSavedInfo.clear();
                    }
                }
            });
            break;
        }
    }

    public void acquireControl() {
        // Control is requested only when no player is active, so repeated calls while a player is
        // active do nothing.
        if (!mController.isPlayerActive()) {
            mController.acquireControl();
        }
    }

    public void reAcquireControl() {
        // On the executor, the task sleeps one second, then releases control and takes it again.
        // Queued sends wait behind the sleep. Exceptions are printed and swallowed.
        mExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    mController.releaseControl();
                    mController.acquireControl();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //start: Synchronize data
    private void sendMetadata(Metadata meta) {
        Projo data = new DefaultProjo();
        // Metadata goes out as a two-element array: title first, album artist second.
        String[] value = {meta.getTitle(), meta.getAlbumArtist()};
        data.put(METADATA, value);
        data.put(METADATA_UPDATED, true);
        send(data);
    }

    private void sendMetadataArtwork(Bitmap artwork) {
        Projo data = new DefaultProjo();
        // A null artwork sends only the updated flag, with no artwork key.
        if (artwork != null) { 
            data.put(METADATA_ARTWORK, bitmapToByteArray(artwork));
        }
        data.put(METADATA_ARTWORK_UPDATED, true);
        send(data);
    }

    private void sendPlayState(boolean isPlaying) {
        Projo data = new DefaultProjo();
        data.put(PLAY_STATE, isPlaying);
        data.put(PLAY_STATE_UPDATED, true);
        send(data);
    }

    /**
     * The connect reply carries no updated flag, unlike the other messages.
     */
    private void sendConnected(boolean isPlayerActive, boolean isPlaying) {
        Projo data = new DefaultProjo();
        data.put(CONNECTED, true);
        data.put(PLAYER_ACTIVE, isPlayerActive);
        data.put(PLAY_STATE, isPlaying);
        send(data);
    }

    private void sendVolume() {
        int maxVal = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int culVal = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        Log.d(TAG, "Max Volume : " + maxVal);
        Log.d(TAG, "Current Volume : " + culVal);

        Projo data = new DefaultProjo();
        data.put(VOLUME_UPDATED, true);
        data.put(VOLUME_MAX, maxVal);
        data.put(VOLUME_CURRENT, culVal);
        send(data);
    }

    private void send(Projo data) {
        DefaultSyncManager sync = DefaultSyncManager.getDefault();
        // The config name equals RemoteControllerModule.TAG, the name that module passes to its
        // super constructor.
        Config config = new Config(RemoteControllerModule.TAG);
        sync.request(config, data);
    }
    //end

    private byte[] bitmapToByteArray(Bitmap bitmap){
        byte[] bArray = null;
        try {
            int rawW = bitmap.getWidth();
            int rawH = bitmap.getHeight();
            // A 600x400 cover gives scale 0.4 and a 240x160 image, and a 300x500 cover gives 0.48
            // and 144x240. A 200x100 cover stays unscaled. The PNG output ignores the quality
            // value, and null is returned if any step throws.
            float scale = calculateScaled(rawW, rawH, TARGET_COVER_WIDTH, TARGET_COVER_HEIGHT);
            int dstW = (int)(rawW * scale);
            int dstH = (int)(rawH * scale);

            Bitmap bm = Bitmap.createScaledBitmap(bitmap, dstW, dstH, false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bArray = bos.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "Bitmap to ByteArray Failed!!", e);
        }
        return bArray;
    }

    /**
     * Returns the factor that shrinks the raw size toward the request, never enlarging. If both
     * requests are zero it returns 1.0, and a single zero request is derived from the raw aspect
     * ratio. The factor follows width when the raw image is wider, and height otherwise. For
     * example, raw 600x400 with request 240 by 0 derives height 160 and returns 0.4.
     */
    public static float calculateScaled(int rawWidth, int rawHeight,int reqWidth, int reqHeight) {
        float scale = 1.0f;
        if (reqHeight != 0 || reqWidth != 0) {
            if (reqHeight == 0) {
                reqHeight = (int) (reqWidth * ((float) rawHeight / rawWidth));
            } else if (reqWidth == 0) {
                reqWidth = (int) (reqHeight * ((float) rawWidth / rawHeight));
            }
            if (rawHeight > reqHeight || rawWidth > reqWidth) {
                if (rawWidth > rawHeight) {
                    scale = reqWidth / (float) rawWidth;
                } else {
                    scale = reqHeight / (float) rawHeight;
                }
            }
        }
        return scale;
    }
    
    /**
     * Holds the last known player state plus flags that tell CMD_RETRIEVE_INFO what changed. It is
     * written from listener callbacks and read on the executor thread.
     */
    private SavedInfo mSavedInfo;

    private class SavedInfo {
        private Metadata metadata;
        private Bitmap metadataArtwork;
        private boolean isPlaying;

        private boolean metadataUpdated;
        private boolean metadataArtworkUpdated;
        private boolean playStateUpdated;

        public SavedInfo() {
            metadata = new Metadata();
            metadataArtwork = null;
            isPlaying = false;
        }

        public boolean compareAndSaveMetadata(Metadata meta) {
            boolean isMetadataChanged = false;

            // Null metadata or null fields count as empty strings. Only title and album artist are
            // compared, and they are copied into the owned Metadata instead of keeping the
            // caller's object.
            String title = (meta != null && meta.getTitle() != null) ? meta.getTitle() : "";
            String artist = (meta != null && meta.getAlbumArtist() != null) ? meta.getAlbumArtist() : ""; 

            if (!title.equals(metadata.getTitle()) || !artist.equals(metadata.getAlbumArtist())) {
                metadata.setTitle(title);
                metadata.setAlbumArtist(artist);
                isMetadataChanged = true;
                metadataUpdated = true;
            }
            return isMetadataChanged;
        }

        public boolean compareAndSaveMetadataArtwork(Bitmap artwork) {
            boolean isArtworkChanged = false;

            // Artwork is compared by reference, so a new Bitmap with the same pixels still counts
            // as a change.
            if (artwork != metadataArtwork) {
                metadataArtwork = artwork;
                isArtworkChanged = true;
                metadataArtworkUpdated = true;
            }
            return isArtworkChanged;
        }

        public boolean compareAndSavePlayState(boolean isPlay) {
            boolean isPlayStateChanged = false;

            if (isPlay != isPlaying) {
                isPlaying = isPlay;
                isPlayStateChanged = true;
                playStateUpdated = true;
            }
            return isPlayStateChanged;
        }

        /**
         * Values and flags are reset alike, so a retrieve request resends nothing until a listener
         * reports a change.
         */
        public void clear() {
            metadata = new Metadata();
            metadataArtwork = null;
            isPlaying = false;

            metadataUpdated = false;
            metadataArtworkUpdated = false;
            playStateUpdated = false;
        }
    }
}
