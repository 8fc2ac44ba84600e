/*
 * Robolectric tests of the camera window's failure and shutdown paths, built on CameraTestBase's
 * connected watch. Request ids are used as follows: 0 opens, 1 takes a picture, 2 switches camera,
 * 3 closes. Each way the window can end (a screen-off broadcast, its close button, or a refused
 * window) must answer the watch with an exit and stop the service. A lost link must do the same,
 * but without an answer.
 */
package cn.solvodor.indroidsync.camera;

import static cn.solvodor.indroidsync.camera.CameraColumn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import cn.solvodor.indroidsync.data.ProjoList;

import com.zendabex.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.CameraStandIn;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class CameraCloseTest extends CameraTestBase {
	@Test
	public void failedCaptureScreenOffCloseButtonAndLostLink() {
		send(0);
		watch.receive(CAMERA);
		surfaceReady();
		// The flag is static; CameraTestBase resets it before each test.
		CameraStandIn.failCapture = true;
		send(1);
		ProjoList failed = watch.receive(CAMERA);
		// State 1 is the capture answer; here it carries a false result and no picture.
		assertEquals(1, value(failed, phoneResponseState));
		assertEquals(false, value(failed, takePictureResult));
		assertNull(value(failed, pictureData));
		// The camera opened again previews again.
		assertTrue(shadowOf(camera()).isPreviewing());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertExitAnswered();

		send(0);
		watch.receive(CAMERA);
		// The panel's first child acts as the close button.
		ViewGroup panel = windows().get(0).findViewById(R.id.root);
		panel.getChildAt(0).performClick();
		assertExitAnswered();

		// Losing the link closes without an answer, which would have nowhere to go.
		send(0);
		watch.receive(CAMERA);
		watch.disconnect();
		Watch.until(() -> windows().isEmpty() && stopped());
	}

	/** Android's window manager; while refuse is set it refuses windows, as without the overlay right. */
	@Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
	public static class RefusingWindowManager extends ShadowWindowManagerImpl {
		static boolean refuse;

		@Implementation
		@Override
		public void addView(View view, ViewGroup.LayoutParams params) {
			if (refuse) {
				// Throws the exception Android's window manager raises for a window it will not
				// add.
				throw new WindowManager.BadTokenException("permission denied for window type 2002");
			}
			// Otherwise the view is recorded, which is what windows() reads.
			super.addView(view, params);
		}
	}

	@Test
	@Config(shadows = RefusingWindowManager.class)
	public void openPreviewSwitchAndWindowFailures() {
		// The camera is in use elsewhere: the watch hears that it did not open.
		CameraStandIn.failOpen = true;
		send(0);
		assertEquals(false, value(watch.receive(CAMERA), openCameraResult));
		CameraStandIn.failOpen = false;
		// Closes, so the next open starts fresh.
		send(3);

		// A switch before the preview runs lets go of the camera it leaves.
		send(0);
		watch.receive(CAMERA);
		Camera front = camera();
		// Switching away from the front camera opens the back one, id 0.
		send(2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());

		// The preview fails to start: that camera is let go, and a switch opens the other one.
		CameraStandIn.failPreview = true;
		surfaceReady();
		CameraStandIn.failPreview = false;
		// The surface is already up, so the camera this switch opens starts previewing at once.
		send(2);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		send(3);

		// The window cannot be shown: the watch is told that the camera closed.
		RefusingWindowManager.refuse = true;
		send(0);
		watch.receive(CAMERA);
		assertExitAnswered();
		RefusingWindowManager.refuse = false;
	}

	/**
	 * An exit answer is state 2 with exit in its exit column, after which no window remains and
	 * the service has stopped itself.
	 */
	private void assertExitAnswered() {
		ProjoList exited = watch.receive(CAMERA);
		assertEquals(2, value(exited, phoneResponseState));
		assertEquals("exit", value(exited, exit));
		assertTrue(windows().isEmpty());
		assertTrue(stopped());
	}
}
