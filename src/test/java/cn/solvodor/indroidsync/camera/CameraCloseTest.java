package cn.solvodor.indroidsync.camera;

import static cn.solvodor.indroidsync.camera.CameraColumn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import cn.solvodor.indroidsync.data.ProjoList;

import com.zendabex.sync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraStandIn;
import standin.Watch;

@RunWith(RobolectricTestRunner.class)
public class CameraCloseTest extends CameraTestBase {
	@Test
	public void failedCaptureScreenOffCloseButtonAndLostLink() {
		send(0);
		watch.receive(CAMERA);
		surfaceReady();
		CameraStandIn.failCapture = true;
		send(1);
		ProjoList failed = watch.receive(CAMERA);
		assertEquals(1, value(failed, phoneResponseState));
		assertEquals(false, value(failed, takePictureResult));
		assertNull(value(failed, pictureData));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertExitAnswered();

		send(0);
		watch.receive(CAMERA);
		ViewGroup panel = windows().get(0).findViewById(R.id.root);
		panel.getChildAt(0).performClick();
		assertExitAnswered();

		// Losing the link closes without an answer, which would have nowhere to go.
		send(0);
		watch.receive(CAMERA);
		watch.disconnect();
		Watch.until(() -> windows().isEmpty() && stopped());
	}

	private void assertExitAnswered() {
		ProjoList exited = watch.receive(CAMERA);
		assertEquals(2, value(exited, phoneResponseState));
		assertEquals("exit", value(exited, exit));
		assertTrue(windows().isEmpty());
		assertTrue(stopped());
	}
}
