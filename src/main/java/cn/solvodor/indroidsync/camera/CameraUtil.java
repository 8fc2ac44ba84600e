/*
 * Static helpers for the camera window. They pick a preview size, work out the preview's rotation
 * from the display and the camera, shrink and mirror JPEG data, and name and write picture files
 * in the public pictures folder.
 */
package cn.solvodor.indroidsync.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sizes, angles, JPEG scaling and picture files for the camera window.
 */
public class CameraUtil {
	private static final String TAG = "CameraUtil";
	/**
	 * The largest gap between two width/height ratios that still counts as the same aspect.
	 */
	private static final double ASPECT_TOLERANCE = 0.05;

	/**
	 * The size of the same aspect as w x h whose height is nearest to h; when none has that
	 * aspect, the size whose height is nearest. Null without sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(int w, int h, List<Camera.Size> sizes) {
		if (sizes == null) {
			return null;
		}
		// Example: w 1280 and h 720 give 1.78; of 1920x1080, 640x480 and 1280x720, the first and
		// last match, and 1280x720 wins with a height gap of 0. Ties keep the earlier size, and an
		// empty list gives null. With h 0 the ratio is not finite, nothing matches, and the
		// fallback picks the height nearest 0.
		double targetRatio = (double) w / h;
		Camera.Size optimal = null;
		for (Camera.Size size : sizes) {
			if (Math.abs((double) size.width / size.height - targetRatio) <= ASPECT_TOLERANCE
					&& (optimal == null
							|| Math.abs(size.height - h) < Math.abs(optimal.height - h))) {
				optimal = size;
			}
		}
		if (optimal == null) {
			for (Camera.Size size : sizes) {
				if (optimal == null || Math.abs(size.height - h) < Math.abs(optimal.height - h)) {
					optimal = size;
				}
			}
		}
		return optimal;
	}

	/**
	 * The display's rotation in degrees.
	 */
	public static int getDisplayRotation(WindowManager wm) {
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The angle that turns the camera's preview upright on a display rotated by rotation degrees;
	 * a front camera's preview is mirrored, so it turns the other way.
	 */
	public static int getDisplayOrientation(int rotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera at 270 on a display turned 90 gives (360 - 0) % 360 = 0; the
			// same camera at rotation 0 gives 90.
			return (360 - (info.orientation + rotation) % 360) % 360;
		}
		// Example: a back camera at 90 on a display turned 270 gives (90 - 270 + 360) % 360 = 180;
		// adding 360 keeps the value from going negative.
		return (info.orientation - rotation + 360) % 360;
	}

	/**
	 * The JPEG scaled down to fit maxWidth x maxHeight, mirrored for the front camera. Data that
	 * is no image comes back as it is.
	 */
	public static byte[] compressJpegSize(byte[] jpeg, float maxWidth, float maxHeight,
			boolean frontCamera) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null) {
			return jpeg;
		}
		// Capped at 1, so small images are never enlarged; for example, 4000x3000 fitted into
		// 800x600 gives 0.2 and an 800x600 result.
		float scale = Math.min(1f,
				Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
		Matrix matrix = new Matrix();
		// A negative x scale mirrors the front camera's picture from left to right.
		matrix.postScale(frontCamera ? -scale : scale, scale);
		Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	 * The file in the pictures folder that a picture taken at dateTaken is saved as.
	 */
	public static String getPicturePath(long dateTaken) {
		// Named IMG_ plus the date and time to the second in the default time zone, so two
		// pictures taken in one second share a path and the later save replaces the earlier file.
		String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US)
				.format(new Date(dateTaken));
		return new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), name + ".jpg").getPath();
	}

	/**
	 * Writes the JPEG to getPicturePath(dateTaken); true when it was written.
	 */
	public static boolean saveJpegPicture(Context context, byte[] jpeg, long dateTaken, int width,
			int height) {
		File file = new File(getPicturePath(dateTaken));
		// If the folder can't be made, opening the stream fails and the catch returns false.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "fail to save " + file, e);
			return false;
		}
	}
}
