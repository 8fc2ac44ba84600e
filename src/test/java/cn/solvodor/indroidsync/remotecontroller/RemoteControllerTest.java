/*
 * Checks that the Watch and the phone's music player talk both ways over the module's TAG channel.
 * A media session stands in for the player, and its shadow's callbacks push metadata and play
 * state out to the watch. Commands the watch sends with cmd come back as key events dispatched
 * through AudioManager, as volume replies, or as resent state. The static helpers are shared with
 * RemoteControllerBranchTest. Retrieve (11) resends only what changed since the last retrieve, so
 * the calls' order matters.
 */
package cn.solvodor.indroidsync.remotecontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Watch;

/**
 * The watch controls the phone's music: one test, since the media controller keeps the first
 * Application for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
	static final String TAG = RemoteControllerModule.TAG;

	/** The player stand-in: an active media session. */
	static MediaController player() {
		Application app = RuntimeEnvironment.getApplication();
		// Registering the controller with MediaSessionManager's shadow makes it an active session
		// the module can follow.
		MediaController player = new MediaSession(app, "player").getController();
		shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
		return player;
	}

	static MediaMetadata track(String title, String albumArtist) {
		// Title and album artist, the two strings the watch gets back as the metadata array.
		return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
				.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, albumArtist).build();
	}

	static Projo cmd(int cmd) {
		Projo projo = new DefaultProjo();
		projo.put("cmd", cmd);
		return projo;
	}

	static Projo next(Watch watch) {
		// The first entry of the next list on TAG.
		return watch.receive(TAG).getDatas().get(0);
	}

	@Test
	public void watchControlsThePlayer() {
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// Volume is set to 5, so reading 6 after command 10 shows it went up one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		MediaController player = player();
		Watch watch = Watch.connect();

		shadowOf(player).executeOnMetadataChanged(track("Song", "Band"));
		Projo metadata = next(watch);
		assertArrayEquals(new String[] {"Song", "Band"}, (String[]) metadata.get("metadata"));
		assertEquals(true, metadata.get("metadataUpdated"));

		shadowOf(player).executeOnPlaybackStateChanged(new PlaybackState.Builder()
				.setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
		Projo state = next(watch);
		assertEquals(true, state.get("playState"));
		assertEquals(true, state.get("playStateUpdated"));

		watch.send(TAG, cmd(2));
		// Play is sent as two events, down then up.
		Watch.until(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
		List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

		watch.send(TAG, cmd(10));
		Projo volume = next(watch);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.get("volumeMax"));
		assertEquals(6, volume.get("volumeCurrent"));

		// Retrieve resends what changed since the last retrieve, once.
		watch.send(TAG, cmd(11));
		assertArrayEquals(new String[] {"Song", "Band"}, (String[]) next(watch).get("metadata"));
		assertEquals(true, next(watch).get("playState"));
		// Nothing changed since then, so this retrieve sends nothing and the next list is the
		// connected reply.
		watch.send(TAG, cmd(11), cmd(Integer.MAX_VALUE));
		Projo connected = next(watch);
		assertEquals(true, connected.get("connected"));
		assertEquals(true, connected.get("playerActive"));
		assertEquals(true, connected.get("playState"));
		// The 300 ms poll confirms that no further list follows.
		assertNull(watch.poll(TAG, 300));
	}
}
