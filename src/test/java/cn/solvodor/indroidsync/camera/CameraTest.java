/*
 * Robolectric test of the camera window's normal run against CameraTestBase's front and back
 * cameras. It covers opening, preview frames on a private channel, a picture, a switch, hiding the
 * window through a feature setting, and closing.
 */
package cn.solvodor.indroidsync.camera;

import static cn.solvodor.indroidsync.camera.CameraColumn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.data.ProjoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class CameraTest extends CameraTestBase {
	@Test
	public void watchOpensPreviewsTakesSwitchesHidesAndCloses() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// With an accelerometer present, the service registers one listener once the preview runs
		// and removes it on close.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		send(0);
		ProjoList opened = watch.receive(CAMERA);
		assertEquals(0, value(opened, phoneResponseState));
		assertEquals(true, value(opened, openCameraResult));
		// Opening starts on the front camera, id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera front = camera();
		assertEquals(1, windows().size());
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());

		// Preview frames (640x480 NV21) go on the private channel the phone opened.
		Watch preview = Watch.privateChannel(CameraWindowService.PREVIEW_UUID);
		surfaceReady();
		// The front camera, mounted at 270, gets display orientation (360 - 270) % 360 = 90 with
		// the display unrotated.
		assertEquals(90, shadowOf(front).getDisplayOrientation());
		assertEquals(1, sensors.getListeners().size());
		// 640 * 480 * 3 / 2 = 460800 bytes: a full-size luma plane plus interleaved chroma at half
		// resolution each way.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		ProjoList[] frame = new ProjoList[1];
		// A frame is fed again on every check until one reaches the preview channel within a poll.
		Watch.until(() -> {
			shadowOf(front).invokePreviewCallback(nv21);
			return (frame[0] = preview.poll(CAMERA, 20)) != null;
		});
		assertTrue(value(frame[0], previewData) instanceof byte[]);

		// A 640x480 picture, red on the left: the watch gets it within 320x240, mirrored.
		send(1);
		ProjoList taken = watch.receive(CAMERA);
		assertEquals(1, value(taken, phoneResponseState));
		assertEquals(true, value(taken, takePictureResult));
		byte[] jpeg = (byte[]) value(taken, pictureData);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 640x480 halved to 320x240 fits the maxBound of 320 sent with the open request.
		assertEquals(320, sent.getWidth());
		assertEquals(240, sent.getHeight());
		// Pixel (10, 120) is in the left half; because of the mirror it must show strong blue and
		// little red, not the picture's red left side.
		int left = sent.getPixel(10, 120);
		assertTrue(Color.blue(left) > 200 && Color.red(left) < 50);
		byte[] saved = Files.readAllBytes(Paths.get((String) value(taken, picturePath)));
		// The saved file keeps the full 640-pixel width.
		assertEquals(640, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());

		send(2);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isReleased());

		DefaultSyncManager.getDefault().setFeatureEnabled("camera_window_settings", false);
		// deliver() runs the start request the setting change makes; turning the setting back on
		// shows the window without one.
		deliver();
		assertEquals(View.INVISIBLE, windows().get(0).getVisibility());
		DefaultSyncManager.getDefault().setFeatureEnabled("camera_window_settings", true);
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());

		send(3);
		assertTrue(windows().isEmpty());
		assertTrue(stopped());
		assertTrue(shadowOf(camera()).isReleased());
		// The picture's rotation no longer follows the phone.
		assertTrue(sensors.getListeners().isEmpty());
	}
}
