/*
 * Shared fixture for the camera tests. Before each test it clears CameraStandIn's static failure
 * flags, registers the two cameras and connects the watch. send() has the watch post a request,
 * and deliver() then waits for the start request the phone made and runs it on the service.
 * windows(), surfaceReady(), value() and camera() let tests inspect and drive what the service
 * shows.
 */
package cn.solvodor.indroidsync.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoList;

import com.zendabex.sync.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.List;

import standin.CameraStandIn;
import standin.Watch;

/**
 * The phone with a back (0) and a front (1) camera, connected to the watch; Android's part of
 * running CameraWindowService for the start requests the phone makes.
 */
@Config(shadows = CameraStandIn.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class CameraTestBase {
	/**
	 * The module name under which requests and answers travel.
	 */
	static final String CAMERA = "CAMERA";

	Watch watch;
	/**
	 * Reused across start requests until the service stops itself; deliver() then builds a new
	 * one.
	 */
	ServiceController<CameraWindowService> service;
	/**
	 * Raised for every start command, so each start gets a fresh id, as Android would give.
	 */
	private int startId;

	@Before
	public void connectWithCameras() {
		CameraStandIn.failCapture = CameraStandIn.failOpen = CameraStandIn.failPreview = false;
		// Back camera mounted at 90, front camera at 270.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		watch = Watch.connect();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	static Projo request(int requestId) {
		Projo projo = new DefaultProjo();
		projo.put("requestId", requestId);
		// Only the open request carries maxBound; 320 caps the picture sent back, as CameraTest's
		// 320x240 check shows.
		if (requestId == 0) {
			projo.put("maxBound", 320);
		}
		return projo;
	}

	/** The watch sends the request; Android runs the start request the phone made of it. */
	void send(int requestId) {
		watch.send(CAMERA, request(requestId));
		deliver();
	}

	void deliver() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		// Started-service intents for other classes are taken off the queue and dropped until one
		// for CameraWindowService appears.
		Watch.until(() -> {
			for (Intent i; (i = app.getNextStartedService()) != null;) {
				if (CameraWindowService.class.getName().equals(i.getComponent().getClassName())) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		// A service that stopped itself is replaced, as Android would create a new instance for
		// the next start.
		if (service == null || stopped()) {
			service = Robolectric.buildService(CameraWindowService.class, next[0]).create();
		}
		service.withIntent(next[0]).startCommand(0, ++startId);
		// Runs what the start command posted before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean stopped() {
		return shadowOf(service.get()).isStoppedBySelf();
	}

	static List<View> windows() {
		Object wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** The window's surface comes up, as when the screen shows it. */
	static void surfaceReady() {
		SurfaceView view = windows().get(0).findViewById(R.id.surface_view);
		Surface surface = Shadow.newInstanceOf(Surface.class);
		// Every other method returns null, so code calling one that returns a primitive would
		// throw on unboxing.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
				SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> "getSurface".equals(method.getName()) ? surface : null);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// Each registered callback sees a 240x320 surface, as when the window is laid out.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 240, 320);
		}
	}

	/** The value of the column in the answer. */
	static Object value(ProjoList answer, CameraColumn column) {
		// Returns the first non-null value of the column among the answer's Projos, or null; a
		// column set to null reads as absent.
		for (Projo projo : answer.getDatas()) {
			if (projo.get(column) != null) {
				return projo.get(column);
			}
		}
		return null;
	}

	static Camera camera() {
		return CameraStandIn.opened();
	}
}
