/*
 * Runs RemoteControllerModule with no active media session, using the helpers from
 * RemoteControllerTest, then adds a player partway through.
 */
package cn.solvodor.indroidsync.remotecontroller;

import static cn.solvodor.indroidsync.remotecontroller.RemoteControllerTest.TAG;
import static cn.solvodor.indroidsync.remotecontroller.RemoteControllerTest.cmd;
import static cn.solvodor.indroidsync.remotecontroller.RemoteControllerTest.next;
import static cn.solvodor.indroidsync.remotecontroller.RemoteControllerTest.player;
import static cn.solvodor.indroidsync.remotecontroller.RemoteControllerTest.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.view.KeyEvent;

import cn.solvodor.indroidsync.data.Projo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import standin.Watch;

/**
 * The branches the job rests on, in one test (the media controller keeps the first Application):
 * without a player, play goes out as a media button broadcast; an unchanged title sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerBranchTest {
	@Test
	public void withoutPlayerBroadcastsAndUnchangedTitleSendsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		Watch watch = Watch.connect();

		// Integer.MAX_VALUE asks for the connection state; with no session, both player and play
		// state are false.
		watch.send(TAG, cmd(Integer.MAX_VALUE));
		Projo connected = next(watch);
		assertEquals(false, connected.get("playerActive"));
		assertEquals(false, connected.get("playState"));

		watch.send(TAG, cmd(2));
		// Waits for two media-button broadcasts, a key down and a key up; only the first one's key
		// code is checked.
		Watch.until(() -> buttons(app).size() == 2);
		KeyEvent down = buttons(app).get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, down.getKeyCode());
		// AudioManager dispatched nothing, so play went out only as broadcasts.
		assertTrue(shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents().isEmpty());

		// A player appears (the phone follows the sessions): its title goes out once.
		MediaController player = player();
		shadowOf(player).executeOnMetadataChanged(track("Song", "Band"));
		assertArrayEquals(new String[] {"Song", "Band"}, (String[]) next(watch).get("metadata"));
		shadowOf(player).executeOnMetadataChanged(track("Song", "Band"));
		// A poll that gets nothing within 500 ms returns null, showing that the repeated title
		// sent no list.
		assertNull(watch.poll(TAG, 500));
	}

	/**
	 * Recomputed on each call, so the wait above sees broadcasts that arrive later.
	 */
	private static List<Intent> buttons(Application app) {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).collect(Collectors.toList());
	}
}
