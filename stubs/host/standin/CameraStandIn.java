/*
 * Stand-in for the phone's camera, replacement of the camera hardware that android.hardware.Camera
 * drives: a Robolectric shadow of Camera on top of ShadowCamera. Its four-argument takePicture
 * hands the jpeg callback a JPEG of the current picture size (left half red, right half blue), or
 * throws as a camera that fails to capture does when failCapture is set. Like the hardware, it
 * throws on open while failOpen is set (the camera is in use), on startPreview while failPreview
 * is set, and on stopPreview after release.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	/** The next captures fail while this is set. */
	public static volatile boolean failCapture;
	public static volatile boolean failOpen;
	public static volatile boolean failPreview;
	private static volatile Camera sOpened;

	@RealObject
	private Camera mCamera;

	/** The camera opened last. */
	public static Camera opened() {
		return sOpened;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		if (failOpen) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		sOpened = ShadowCamera.open(cameraId);
		return sOpened;
	}

	@Implementation
	protected void startPreview() {
		if (failPreview) {
			throw new RuntimeException("startPreview failed");
		}
		super.startPreview();
	}

	@Implementation
	protected void stopPreview() {
		if (isReleased()) {
			throw new RuntimeException("Method called after release()");
		}
		super.stopPreview();
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		// The raw and postview callbacks are never called here, and preview need not be running
		// and is not stopped afterwards, while the real Camera needs an active preview and stops
		// it once the picture is taken.
		if (failCapture) {
			throw new RuntimeException("takePicture failed");
		}
		Camera.Size size = getParameters().getPictureSize();
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width / 2; x++) {
				bitmap.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data = out.toByteArray();
		if (shutter != null) {
			shutter.onShutter();
		}
		new Handler(Looper.myLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (jpeg != null) {
					jpeg.onPictureTaken(data, mCamera);
				}
			}
		});
	}
}
