/*
 * Runs a service that holds one camera, shows its preview in a floating overlay window the user
 * can drag and pinch-resize, and streams thinned-out JPEG preview frames and captured photos to a
 * peer over a sync channel named "CAMERA". onCreate opens the camera and posts creation of the
 * preview channel. Start commands carrying a requestId then open the window, take a picture,
 * switch camera, close, or hide the window. When the window's surface reports a size,
 * surfaceChanged stores the holder and calls startPreview, which configures parameters once per
 * open and registers this service as the frame callback. Replies to the peer are Projo lists
 * headed by a response code, and stopService tears everything down in a fixed order.
 */
package cn.solvodor.indroidsync.camera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.solvodor.indroidsync.Config;
import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.data.DefaultProjo;
import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.ProjoType;

import com.zendabex.sync.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Acts as both the camera's preview-frame callback and the preview surface's callback, so frame
 * delivery and surface lifecycle both reach this one object.
 */
public class CameraWindowService extends Service implements
		Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final String TAG = "CameraWindowService";
	private static final boolean LOG = false;
	
	/**
	 * Touch modes for the window's touch listener: DRAG on a single-finger press, ZOOM while a
	 * second finger is down, NONE after it lifts.
	 */
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	/**
	 * Smallest window height a pinch can shrink to; the width then follows from the window's
	 * aspect ratio.
	 */
	public static final int MIN_HEIGHT = 50;
	/**
	 * These statics change at run time: onCreate sets each to half the display, and the first
	 * startPreview after an open stretches one of them to the preview's aspect ratio. initFloat
	 * and the window's mScale read them afterwards.
	 */
	public static int INIT_HEIGHT = 320;
	public static int INIT_WIDTH = 240;
	/**
	 * Marks an unknown camera id. Both default ids start at this value; switching needs both ids
	 * set, and reopenCamera treats this value as "take the other camera".
	 */
	public static final int DEFAULT_SWITCH = -1;
	/**
	 * Target bound for images sent to the peer, taken from the open request's "maxBound" extra
	 * (320 when absent).
	 */
	private float sendPictureWidth;

	/**
	 * Identifies the preview channel, which is created, fed with frames and destroyed under the
	 * name "CAMERA".
	 */
	public static final UUID PREVIEW_UUID = UUID
			.fromString("010100d5-afac-11de-8a39-0800200c9a66");
	
	/**
	 * Reset to 90 by recoverAngle on every successful openCamera.
	 */
	public int defaultAngle = 90;
	private int mDefaultFrontCameraId = -1;
	private int mDefaultBackCameraId = -1;
	/**
	 * Starts at 0; setDefaultCameraId moves it to the front camera when one exists.
	 */
	private int cameraId = 0;
	
	/**
	 * Starts at -1 so the first increment in onPreviewFrame yields 0 and the very first frame is
	 * sent.
	 */
	private int dropCount = -1;
	/**
	 * Frames per second sent to the peer; onPreviewFrame divides the camera's preview rate by this
	 * to get the drop interval.
	 */
	public static final int expectFrameRate = 5;

	/**
	 * Both helpers are gated by LOG, which is false, so they print nothing; the direct Log calls
	 * elsewhere still print.
	 */
	public void logi(String log) {
		if (LOG)
			Log.i(TAG, log);
	}

	public void loge(String log) {
		if (LOG)
			Log.e(TAG, log);
	}

	private WindowManager mWinManager;
	private Context mContext;

	private Camera mCameraDevice;
	private Camera.Parameters mParameters;
	
	private boolean hasOpenedCamera;	// The preview is working
	private boolean hasConnectSuccess;	// The camera has been connected.
	/**
	 * Set by closeCamera and cleared by openCamera. startPreview, takePicture and the picture
	 * callback check it so they make no camera calls once the device is being released.
	 */
	private volatile boolean isStopping;

	public PreviewWindow mWindow;
	/**
	 * The service handler handles 11, 12 and 13; the window's handler handles 1, 2 and 3.
	 */
	static final int CLOSE_SERVICE_NO_NOTIFY = 13;
	static final int DISPLAY_WINDOW = 3;
	static final int EVENT_INIT_WINDOW = 1;
	static final int EVENT_SCREEN_OFF = 2;
	static final int WINDOW_EVENT_CLOSE = 12;
	static final int CREATE_PREVIEW_CHANNEL = 11;

	public void showToast(int id) {
		showToast(getString(id));
	}
	
	public void showToast(String text) {
		Toast mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	/**
	 * Built without a Looper argument, so it runs on the thread that created the service. Window
	 * close requests and channel creation are serialized there.
	 */
	private Handler mServiceHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WINDOW_EVENT_CLOSE:
				// The close coming from the window tells the peer before stopping;
				// CLOSE_SERVICE_NO_NOTIFY stops without telling it.
				sendExitResponse();

				stopService();
				break;
			case CLOSE_SERVICE_NO_NOTIFY:
				stopService();
				break;
			case CREATE_PREVIEW_CHANNEL:
				DefaultSyncManager.getDefault().createChannel("CAMERA", PREVIEW_UUID);
				break;
			default:
				Log.e(TAG, "Not Get Message from preview window!");
			}
		}
	};

	/**
	 * No window exists yet, since only request 0 builds it. The channel is created only when the
	 * first open succeeds.
	 */
	public void onCreate() {
		super.onCreate();
		
		mContext = getBaseContext();

		mWinManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		mWinManager.getDefaultDisplay().getMetrics(dm);

		// For example, a 1080x1920 display gives a starting window of 540x960.
		INIT_WIDTH = dm.widthPixels / 2;
		INIT_HEIGHT = dm.heightPixels / 2;
		
		setDefaultCameraId();
		
		if (openCamera(cameraId)) {
			Message msg = mServiceHandler.obtainMessage(CREATE_PREVIEW_CHANNEL);
			mServiceHandler.sendMessage(msg);
		}
		
		logi("onCreate end");
	}

	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return null;
	}

	/**
	 * START_NOT_STICKY keeps the system from recreating the service after it is killed, so every
	 * session begins with a fresh open request.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		logi("onStartCommand ");

		int request = intent.getIntExtra("requestId", -1);
		switch (request) {
		case 0:	// open camera
			sendPictureWidth = intent.getIntExtra("maxBound", 320);
			initWindow();
			break;
		case 1:	// take picture
			takePicture();
			break;
		case 2:	// switch camera
			if (mDefaultBackCameraId != DEFAULT_SWITCH
					&& mDefaultFrontCameraId != DEFAULT_SWITCH) {
				// Toggles between the two defaults; with back 0 and front 1, a current id of 1
				// becomes 0. mParameters is then cleared so startPreview reads the new camera's
				// sizes and rebuilds the orientation listener.
				cameraId = (cameraId == mDefaultBackCameraId ? 
						mDefaultFrontCameraId : mDefaultBackCameraId);
				
				reopenCamera(cameraId);
				
				mParameters = null;
				startPreview();
			}
			break;
		case 3:	// close
			stopService();
			break;
		case CameraModule.HIDE_PREVIEW_WINDOW:
			hidePreviewWindow();	// Close the preview window and reopen the camera
			break;
		default:
			break;
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Runs once per window: the posted EVENT_INIT_WINDOW makes init() run on the window handler's
	 * thread, and removeMessages prevents a second queued init. The open result is sent as soon as
	 * the window object exists.
	 */
	private void initWindow() {
		if (mWindow == null) {
			mWindow = new PreviewWindow();
			mWindow.getWindowHandler().removeMessages(EVENT_INIT_WINDOW);
			mWindow.getWindowHandler().sendEmptyMessage(EVENT_INIT_WINDOW);
			
			CameraModule.setServer(mWindow);
			
			// A camera that failed to open in onCreate is reported as not opened.
			sendOpenResult(mCameraDevice != null);
			
			logi("PreviewWindow start");
		}
	}

	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	/**
	 * The camera is released first, which sets isStopping before the window's removal destroys the
	 * surface. Then the listener stops, the channel is destroyed, the window is removed and
	 * unregistered from CameraModule, and the service stops itself.
	 */
	public void stopService() {
		logi("stopService---------------------------------");
		
		closeCamera();
		
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
		
		DefaultSyncManager.getDefault().destoryChannel("CAMERA", PREVIEW_UUID);

		if (mWindow != null && mWindow.hasWindow()) {
			mWindow.closePanel();
		}

		CameraModule.setServer(null);
		
		mWindow = null;

		stopSelf();
	}
	
	public void setDefaultAngle(int rotation) {
		defaultAngle = rotation;
	}
	
	public int getDefaultAngle() {
		return defaultAngle;
	}
	
	public void recoverAngle() {
		defaultAngle = 90;	// openCamera() will set the default angle
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (holder.getSurface() == null) {
            loge("holder.getSurface() == null");
        } else {
            logi("surfaceChanged. w=" + w + ". h=" + h);
            
            mainHolder = holder;
            
            if (mCameraDevice != null) {
            	startPreview();
            }
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mainHolder = null;
	}
	
	/**
	 * Scans every camera. When several face the same way, the last one found wins. cameraId
	 * becomes the front camera if there is one and otherwise stays 0. The return value is always
	 * 0.
	 */
	@SuppressLint("NewApi") private int setDefaultCameraId() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
        	Camera.getCameraInfo(camIdx, cameraInfo);
        	
        	if (cameraInfo.facing ==  Camera.CameraInfo.CAMERA_FACING_FRONT) {	// Front-facing camera
        		mDefaultFrontCameraId = camIdx;
        		
        		cameraId = mDefaultFrontCameraId;	// Default to the front-facing camera
        	} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {	// Back-facing camera
        		mDefaultBackCameraId = camIdx;
        	}
        }
        
		return 0;
	}
	
	/**
	 * Opens the id fresh when no device is held, and otherwise reconnects the held device,
	 * ignoring id for the open itself. On failure it returns false and leaves cameraId and
	 * isStopping unchanged.
	 */
	public boolean openCamera(int id) {
		logi("openCamera");

		if (mCameraDevice == null) {
			try {
				mCameraDevice = Camera.open(id);
			} catch (RuntimeException e) {
				Log.e(TAG, "fail to connect Camera " + id, e);
				return false;
			}
		} else {
			try {
				mCameraDevice.reconnect();
			} catch (IOException e) {
				Log.e(TAG, "reconnect failed.");
				return false;
			}
		}
			
		this.cameraId = id;
		isStopping = false;
		
		recoverAngle();
		
		return true;
	}

	private SurfaceHolder mainHolder;
	
	// Start the camera preview
	private synchronized void startPreview() {
		logi("startPreview");

		if (mCameraDevice == null || isStopping)
			return;

		// check if preview is working and close it
		if (hasOpenedCamera) {
			stopPreview();
		}

		// initialize
		if (mParameters == null) {
			mParameters = mCameraDevice.getParameters();

			// set preferred preview size
			List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
			// The preview size is matched to the current picture size's dimensions, so preview
			// frames share the picture's shape.
			Camera.Size size = CameraUtil.getOptimalPreviewSize(mParameters.getPictureSize().width,
					mParameters.getPictureSize().height, sizes);

			if (size != null) {
				mParameters.setPreviewSize(size.width, size.height);
				logi("server preview size is " + size.width + "x" + size.height);
				
				// adapt the window size
				double mScale = (double) Math.max(size.height, size.width) / Math.min(size.height, size.width);
				
				if (INIT_WIDTH > INIT_HEIGHT) {
					INIT_WIDTH = (int) (INIT_HEIGHT * mScale);
				} else {
					INIT_HEIGHT = (int) (INIT_WIDTH * mScale);
				}
			} else {
				mParameters.setPreviewSize(640, 480);
				logi("server uses default preview size : 640x480");
			}

			// set picture format
			mParameters.setPictureFormat(ImageFormat.JPEG);

			// set picture size
			int width = mWinManager.getDefaultDisplay().getWidth(); 
			int height = mWinManager.getDefaultDisplay().getHeight();
			int sum = width + height;
			int delta = Integer.MAX_VALUE;

			List<Camera.Size> supported = mParameters.getSupportedPictureSizes();
			
			for (Camera.Size supportedSize : supported) {
				int d = Math.abs(sum - (supportedSize.width + supportedSize.height));
				if (d < delta) {
					width = supportedSize.width;
					height = supportedSize.height;
					delta = d;
				}
			}
			mParameters.setPictureSize(width, height);

			// The listener is rebuilt for the new parameters object, since it writes rotation into
			// mParameters.
			if (mOrientationListener != null) {
				mOrientationListener.disable();
				mOrientationListener = null;
			}
			
			mOrientationListener = new MyOrientationEventListener(this);
			mOrientationListener.enable();
		}

		// set up camera
		if (!isStopping) {
			try {
				// When the device rejects the parameters, it keeps running with its previous
				// settings.
				mCameraDevice.setParameters(mParameters);
			} catch(RuntimeException e) {
				loge("startPreview: set new parameters failed, so use the old one.");
			}
		}

		// Converts the display rotation and the camera id into the angle the preview must be
		// turned to appear upright.
		int mDisplayRotation = CameraUtil.getDisplayRotation(mWinManager);
		int mDisplayOrientation = CameraUtil.getDisplayOrientation(
				mDisplayRotation, cameraId);
		logi("mDisplayOrientation--------------" + mDisplayOrientation);

		if (!isStopping) {
			mCameraDevice.setDisplayOrientation(mDisplayOrientation);
			mCameraDevice.setPreviewCallback(this);

			if (!isStopping) {
				try {
					mCameraDevice.setPreviewDisplay(mainHolder);
					mCameraDevice.startPreview();
					hasOpenedCamera = true;
				} catch (Throwable t) {
					loge("startPreview failed!!!");
					mCameraDevice.release();
					mCameraDevice = null;
					hasOpenedCamera = false;
				}
			}
		}
	}

	/**
	 * The callback is cleared before stopping so no frame is handled for a stopped preview. A held
	 * device is required.
	 */
	private void stopPreview() {
		mCameraDevice.setPreviewCallback(null);
		mCameraDevice.stopPreview();
	}

	/**
	 * Works only while a preview runs. Reapplying mParameters applies the latest rotation from the
	 * orientation listener, and clearing the preview callback stops frame sending during capture.
	 * The picture callback restarts the preview.
	 */
	public void takePicture() {
		if (mCameraDevice == null || !hasOpenedCamera || isStopping)
			return;

		takePictureSuccess = false;
		mCameraDevice.setParameters(mParameters);
		mCameraDevice.setPreviewCallback(null);

		// The capture time is passed to CameraUtil both for saving and for the picture path.
		mDateTaken = System.currentTimeMillis();
		try {
			mCameraDevice.takePicture(null, null, null, new JpegPictureCallback());
		} catch (RuntimeException e) {
			Log.e(TAG, "fail to capture!!", e);
			showToast(R.string.take_picture_fail);

			sendTakeResult(false, null, null);
			
			// A failed capture reopens the same camera and starts its preview again. If that also
			// fails, reopenCamera() sends the exit response and stops the service.
			reopenCamera(cameraId);
			startPreview();
		}
	}
	
	/**
	 * Releases any held device, even one whose preview has not started, so the following open is
	 * always fresh. DEFAULT_SWITCH maps 0 to 1 and 1 to 0.
	 */
	public void reopenCamera(int id) {
		// A held camera is released even before its preview runs, so the new id opens anew.
		if (mCameraDevice != null) {
			stopPreview();
			mCameraDevice.release();
			
			mCameraDevice = null;
			hasOpenedCamera = false;
		}
		
		int pendingId = id;	// Which camera to open.
		
		if (pendingId == DEFAULT_SWITCH) {	// If not specify the camera id, then switch to the other camera. 
			pendingId = (cameraId + 1) % 2;
		}
		
		// The preview is not started here; callers follow with startPreview.
		if (openCamera(pendingId)) {
			hasOpenedCamera = true;
		} else {	// If there is no other camera, then we must close the connection.
			sendExitResponse();
			
			stopService();
		}
	}

	public void hidePreviewWindow() {	// Close the preview window, then reopen the camera and the window
		// The peer receives a new open result from initWindow once the camera has been reopened.
		closeCamera();
		
		if (mWindow != null && mWindow.hasWindow()) {
			mWindow.closePanel();
		}
		
		mWindow = null;

		if (!openCamera(cameraId)) {
			sendExitResponse();

			stopService();
		} else {
			initWindow();
		}
	}
	
	/**
	 * isStopping is set before the preview stops and stays set until the next openCamera.
	 * hasOpenedCamera is cleared even when no device was held.
	 */
	public void closeCamera() {
		if (mCameraDevice != null) {
			isStopping = true;
			// stop the preview
			stopPreview();

			// no need for the main preview
			mainHolder = null;
			
			// close camera
			mCameraDevice.release();
			mCameraDevice = null;
		}
		
		hasOpenedCamera = false;
	}
	
	/**
	 * Preview frames arrive as NV21 at the preview size. They are encoded at quality 80, then
	 * handed to CameraUtil with a square bound of sendPictureWidth and a flag saying whether the
	 * current camera is the default front one.
	 */
	private byte[] compressToJpeg(byte[] data) {
		byte[] raw;

		// Change the preview data format to JPEG and compress the image size,
		// so that the picture can be send to watch side
		YuvImage yuvImage = new YuvImage(data,
				ImageFormat.NV21,
				mParameters.getPreviewSize().width,
				mParameters.getPreviewSize().height, null);

		ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

		yuvImage.compressToJpeg(
				new Rect(0, 0, mParameters.getPreviewSize().width, 
                        mParameters.getPreviewSize().height), 
                        80, 
                        mByteArrayOutputStream);

		raw = mByteArrayOutputStream.toByteArray();

		return CameraUtil.compressJpegSize(raw, sendPictureWidth, sendPictureWidth, 
				(cameraId == mDefaultFrontCameraId));
	}

	/**
	 * Sends one frame per interval. At a 30 fps preview the interval is 30/5 = 6, so dropCount
	 * cycles 0..5 and only the frames where it is 0 are sent; at 15 fps every third frame is sent.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		dropCount++;
		dropCount %= (mParameters.getPreviewFrameRate() / expectFrameRate);
		if (dropCount != 0) return;
		
		byte[] newData = compressToJpeg(data);
		
		logi("onPreviewFrame: the frame size is " + newData.length / 1024 + "KB");
		
		Projo dataProjo = new DefaultProjo(EnumSet.of(CameraColumn.previewData),
				ProjoType.DATA);
		dataProjo.put(CameraColumn.previewData, newData);
		
		ArrayList<Projo> mDataBox = new ArrayList<Projo>(1);
		mDataBox.add(dataProjo);
		
		logi("send a frame to watch side------->start");
		
		// Each sent frame travels alone as a one-element list on the preview channel, unlike
		// replies, which go through request without the channel UUID.
		DefaultSyncManager.getDefault().requestChannel(
				new Config("CAMERA"), mDataBox, PREVIEW_UUID);

		logi("send <---------------------------------end");
	}

	/**
	 * Builds the reply head: response code 0 means open, 1 picture, 2 exit. In the second
	 * overload, count only sets the list's initial capacity.
	 */
	private ArrayList<Projo> getServerProjos(int title) {
		ArrayList<Projo> datas = new ArrayList<Projo>(2);
		
		Projo projoTitle = new DefaultProjo(
				EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);

		datas.add(projoTitle);

		return datas;
				
	}

	private ArrayList<Projo> getServerProjos(int title, int count) {
		ArrayList<Projo> datas = new ArrayList<Projo>(count);

		Projo projoTitle = new DefaultProjo(
				EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);

		datas.add(projoTitle);

		return datas;
	}

	/**
	 * The header entry must be present, because the log reads element 0. The content entry, when
	 * given, is appended after it.
	 */
	private void sendDataToClient(ArrayList<Projo> datas, Projo projoContent) {
		logi("send response to watch---------------------------------"
				+ datas.get(0).get(CameraColumn.phoneResponseState));

		if (projoContent != null) {
			datas.add(projoContent);
		}

		Config config = new Config("CAMERA");

		DefaultSyncManager.getDefault().request(config, datas);
	}

	public void sendOpenResult(boolean success) {
		ArrayList<Projo> datas = getServerProjos(0);	// open camera response

		Projo projoContent = new DefaultProjo(
				EnumSet.of(CameraColumn.openCameraResult), ProjoType.DATA);
		projoContent.put(CameraColumn.openCameraResult, success);

		sendDataToClient(datas, projoContent);
	}

	/**
	 * On success the peer gets four entries: code 1, true, the scaled JPEG bytes and the saved
	 * path. On failure it gets only code 1 and false.
	 */
	private void sendTakeResult(boolean success, byte[] picture, String path) {
		if (success) {
			ArrayList<Projo> datas = getServerProjos(
					1, 4);	// picture response

			Projo projoRet = new DefaultProjo(
					EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			projoRet.put(CameraColumn.takePictureResult, success);
			datas.add(projoRet);

			Projo picData = new DefaultProjo(
					EnumSet.of(CameraColumn.pictureData), ProjoType.DATA);
			picData.put(CameraColumn.pictureData, picture);
			datas.add(picData);

			Projo projoPath = new DefaultProjo(
					EnumSet.of(CameraColumn.picturePath), ProjoType.DATA);
			projoPath.put(CameraColumn.picturePath, path);

			sendDataToClient(datas, projoPath);
		} else {
			ArrayList<Projo> datas = getServerProjos(
					1);	// picture response

			Projo projoRet = new DefaultProjo(
					EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			projoRet.put(CameraColumn.takePictureResult, success);

			sendDataToClient(datas, projoRet);
		}
	}

	private void sendExitResponse() {
		ArrayList<Projo> datas = getServerProjos(2);	// exit response

		Projo projoContent = new DefaultProjo(
				EnumSet.of(CameraColumn.exit), ProjoType.DATA);
		projoContent.put(CameraColumn.exit, "exit");

		sendDataToClient(datas, projoContent);
	}
	
	/**
	 * Ignores pictures that arrive after closeCamera started. The full JPEG is saved, then scaled
	 * for sending to a 4:3 bound, e.g. maxBound 320 gives 320x240.
	 */
	private final class JpegPictureCallback implements Camera.PictureCallback {
		public void onPictureTaken(byte[] jpegData, Camera camera) {
			if (isStopping) return;

			takePictureSuccess = CameraUtil.saveJpegPicture(mContext, jpegData, mDateTaken,
					mParameters.getPictureSize().width, mParameters
							.getPictureSize().height);
			mPath = CameraUtil.getPicturePath(mDateTaken);

			byte[] sendData = CameraUtil.compressJpegSize(jpegData, 
						sendPictureWidth, sendPictureWidth * 3.0f / 4.0f, 
						(cameraId == mDefaultFrontCameraId));
	
			logi("the picture which will be send is " + sendData.length / 1024 + "KB, "
					+ sendPictureWidth + "x" + sendPictureWidth * 3.0f / 4.0f);
			// When saving fails, takePictureSuccess is false, so only the failure pair is sent
			// even though scaled data exists.
			sendTakeResult(takePictureSuccess, 
					sendData, mPath);

			// Continue preview when send data completed.
			startPreview();
		}
	}

	private String mPath;
	private long mDateTaken;
	private boolean takePictureSuccess;
	private MyOrientationEventListener mOrientationListener = null;

	/**
	 * Keeps the capture rotation in mParameters in step with how the device is held. The value
	 * reaches the camera the next time setParameters runs.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {

		@SuppressLint("NewApi") public MyOrientationEventListener(
				Context context) {
			super(context);
		}

		@SuppressLint("NewApi") public void onOrientationChanged(int orientation) {
			if (orientation == ORIENTATION_UNKNOWN)
				return;

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// Rounds to the nearest multiple of 90: 44 becomes 0, 50 becomes 90, 350 becomes 360.
			// For a back sensor at 90 and a device at 360, (90+360)%360 = 90; a front sensor
			// subtracts instead to account for its mirroring.
			orientation = (orientation + 45) / 90 * 90;
			int rotation = 0;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				rotation = (info.orientation + orientation) % 360;
			}
			
			if (mParameters != null) {
				mParameters.setRotation(rotation);
			}
		}
	}
	
	/**
	 * mScale is fixed when the window object is built, from INIT_WIDTH/INIT_HEIGHT as they stand
	 * then, and every resize path keeps this ratio.
	 */
	public class PreviewWindow implements ControlPanel.Listener {
		private View mPreviewPanel;
		private WindowManager.LayoutParams mParams;
		private SurfaceView mPreviewView;
		private double mScale = (double) INIT_WIDTH / INIT_HEIGHT;
		private boolean mReceiveBroadcast = false;
		
		/**
		 * Holds the screen width last seen, so the layout listener reacts only when the width
		 * changes, as on rotation.
		 */
		private int mLastScreenWidth = 0;

		private ControlPanel mController;
		
		/**
		 * Whether the panel is shown; most updateViewLayout calls are skipped while it is hidden.
		 */
		private boolean mPanelVisble;
		
		private static final String ACTION_FROM = "receiveCloseMessage";
		
		private Handler mWindowHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_INIT_WINDOW:
					init();
					break;
				case EVENT_SCREEN_OFF:
					onClosePreviewWindow();
					break;
				case DISPLAY_WINDOW:
					displayWindow((Boolean) msg.obj);
					break;
				default:
					logi("no message in client thread");
				}
			}
		};

		public Handler getWindowHandler() {
			return mWindowHandler;
		}

		/**
		 * Does nothing before init inflates the panel.
		 */
		public void displayWindow(boolean display) {
			if (mPreviewPanel != null) {
				mPanelVisble = display;
				
				mPreviewPanel.setVisibility(mPanelVisble ? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		/**
		 * Goes through the outer mWindow field, so it needs a current window object.
		 */
		public void sendDisplayWindowMessage(boolean display) {
			Message msg = mWindow.getWindowHandler().obtainMessage(DISPLAY_WINDOW);
			msg.obj = display;
			
			mWindow.getWindowHandler().sendMessage(msg);
		}

		@SuppressLint({ "NewApi", "InflateParams" })
		private void init() {
			IntentFilter inf = new IntentFilter();
			inf.addAction(ACTION_FROM);
			inf.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mBcr, inf);
			
			mPreviewPanel = LayoutInflater.from(mContext).inflate(
							R.layout.preview_window, null);
			
			mPanelVisble = CameraModule.getWindowSetting();
			
			displayWindow(mPanelVisble);

			mPreviewView = (SurfaceView) mPreviewPanel
					.findViewById(R.id.surface_view);
			SurfaceHolder holder = mPreviewView.getHolder();
			holder.addCallback(CameraWindowService.this);
			// Push buffers were required for camera preview surfaces on older Android versions and
			// are ignored on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	mPreviewPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						int width = mWinManager.getDefaultDisplay().getWidth(); 
						int height = mWinManager.getDefaultDisplay().getHeight();
						
						// On a width change, the size is clamped to the screen keeping mScale,
						// then the position is kept inside. E.g. a 960-wide window on a screen now
						// 720 wide becomes 720 wide and 720/mScale high.
						if (mLastScreenWidth != width) {
							mLastScreenWidth = width;
							
							// Keep the window inside the screen
							if (mParams.width > width) {
								mParams.width = width;
								mParams.height = (int) (width / mScale);
							}
							
							if (mParams.height > height) {
								mParams.height = height;
								mParams.width = (int) (height * mScale);
							}
							
							if (mParams.x < 0) {
								mParams.x = 0;
							}
							
							if (mParams.y < 0) {
								mParams.y = 0;
							}
							
							if (mParams.x > width - mParams.width) {
								mParams.x = width - mParams.width;
							}
							
							if (mParams.y > height - mParams.height) {
								mParams.y = height - mParams.height;
							}
							
							if (mPanelVisble) {
								mWinManager.updateViewLayout(mPreviewPanel, mParams);
							}
						}
					}
				});
            }

			loadTheme();
			
			initFloat();
			
			// Bind the controller
			View rootView = mPreviewPanel.findViewById(R.id.root);
			mController = new ControlPanel(getBaseContext());
			((ViewGroup) rootView).addView(mController.getView());
			mController.setListener(this);
		}

		/**
		 * A phone-type overlay that never takes focus, so keys go to the app beneath. It has no
		 * layout limits, so it can extend past the screen, and it starts centered at the starting
		 * size.
		 */
		private void initFloat() {
			mLastScreenWidth = mWinManager.getDefaultDisplay().getWidth(); 
			mParams = new WindowManager.LayoutParams();
			mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			mParams.format = PixelFormat.RGBA_8888;
			mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

			mParams.width = INIT_WIDTH;
			mParams.height = INIT_HEIGHT;
			mParams.gravity = Gravity.CENTER;

			openPanel();
		}

		@SuppressLint({ "ClickableViewAccessibility", "InlinedApi" })
		private void loadTheme() {
			final View header = mPreviewPanel.findViewById(R.id.lay);

			header.setOnTouchListener(new View.OnTouchListener() {
				float startX, startY, pDifX, pDifY, difX, difY;
				int mode = NONE;
				long downTime, upTime, pDownTime, pUpTime, moveTime;
				int originX, originY;
				int oldW, oldH;

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						mode = DRAG; 

						mParams.packageName = "mainlittlewindow";
						
						if (mPanelVisble) {
							mWinManager.updateViewLayout(mPreviewPanel, mParams);
						}
						
						mParams.packageName = "littlewindow";

						startX = event.getRawX();
						startY = event.getRawY();

						originX = mParams.x;
						originY = mParams.y;
						break;
					// Only a drag that moved 9px or more and was held over 200ms moves the window.
					// Afterwards, at least half the window is kept on screen: on a 1080-wide
					// screen with a 540-wide window, x is held within -270..810.
					case MotionEvent.ACTION_UP:
						if (mode != NONE) {
							upTime = System.currentTimeMillis();

							float diffX = event.getRawX() - startX;
							float diffY = event.getRawY() - startY;
							
							int width = mWinManager.getDefaultDisplay().getWidth(); 
							int height = mWinManager.getDefaultDisplay().getHeight();

							// bounds that keep at least half of the window on screen
							int lx = 0 - mParams.width / 2;
							int rx = width - mParams.width / 2;

							int uy = 0 - mParams.height / 2;
							int dy = height - mParams.height / 2;
							// if moved 9 px or more and pressed long enough, move the window

							if (!(diffX > -9 && diffX < 9 && diffY > -9 && diffY < 9)) {
								if ((upTime - downTime) > 200) {	// drag event
									updateLocation(mPreviewPanel, diffX, diffY);
								}
							}

							// icon view shouldn't show out of screen
							if (mParams.x < lx || mParams.x > rx || mParams.y < uy
									|| mParams.y > dy) {
								try {
									if (mParams.x < lx)
										mParams.x = lx;
									if (mParams.x > rx)
										mParams.x = rx;

									if (mParams.y < uy)
										mParams.y = uy;
									if (mParams.y > dy)
										mParams.y = dy;
									
									mWinManager.updateViewLayout(mPreviewPanel, mParams);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						break;
					// Records the finger spread and sizes at the start of a pinch as the zoom
					// baseline.
					case MotionEvent.ACTION_POINTER_DOWN:
						pDownTime = System.currentTimeMillis();
						mode = ZOOM;
						difX = Math.abs(event.getX(0) - event.getX(1));
						difY = Math.abs(event.getY(0) - event.getY(1));
						pDifX = difX;
						pDifY = difY;
						oldW = mParams.width;
						oldH = mParams.height;

						break;
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						pUpTime = System.currentTimeMillis();
						float UX = Math.abs(event.getX(0) - event.getX(1));
						float UY = Math.abs(event.getY(0) - event.getY(1));
						
						if (Math.abs(UY - pDifY) < 10 && Math.abs(UX - pDifX) < 10) {
						}

						// Pushes the final layout even while the panel is hidden.
						mWinManager.updateViewLayout(mPreviewPanel, mParams);
						break;
					// A pinch step acts only once either spread changes by 10px or more. It grows
					// along the axis that changed most, keeping mScale: a 30px vertical spread
					// with mScale 0.75 adds 30 to height and 22 to width after the int cast.
					case MotionEvent.ACTION_MOVE:
						moveTime = System.currentTimeMillis();
						if (mode == ZOOM) {
							WindowManager.LayoutParams params = (WindowManager.LayoutParams) header
									.getLayoutParams();

							float distanceX = Math.abs(event.getX(0) - event.getX(1));
							float distanceY = Math.abs(event.getY(0) - event.getY(1));

							float dy = Math.abs(distanceY - difY);
							float dx = Math.abs(distanceX - difX);

							if (dy < 10 && dx < 10) {

							} else {

								if (distanceY - difY > distanceX - difX) {
//				down-up
									params.width += (distanceY - difY) * mScale;
									params.height += (distanceY - difY);
								} else {
//				left-right
									params.width += (distanceX - difX);
									params.height += (distanceX - difX) / mScale;
								}

								// Clamps to MIN_HEIGHT and then to the screen, always recomputing
								// the other side from mScale.
								if (params.height <= MIN_HEIGHT) {
									params.height = MIN_HEIGHT;
									params.width = (int) (MIN_HEIGHT * mScale);
								}

								int width = mWinManager.getDefaultDisplay().getWidth();	// The screen metrics
								int height = mWinManager.getDefaultDisplay().getHeight();
								
								if (params.width > width) {
									params.width = width;
									params.height = (int) (width / mScale);
								}
								
								if (params.height > height) {
									params.height = height;
									params.width = (int) (height * mScale);
								}
								
								// Resets the baseline so each step adds only the change since the
								// previous step.
								difX = distanceX;
								difY = distanceY;
								oldW = params.width;
								oldH = params.height;

								header.setLayoutParams(params);
							}
							
							if (mPanelVisble) {
								mWinManager.updateViewLayout(mPreviewPanel, mParams);	// Set the new preview arguments.
							}
						} else if (mode == DRAG) {
							// Follows the finger once it has moved more than 9px from the press
							// point.
							if (Math.abs(event.getRawX() - startX) > 9
									|| Math.abs(event.getRawY() - startY) > 9) {
								updateLocation(mPreviewPanel, event.getRawX() - startX, event.getRawY() - startY);
							}
						}
						break;
					}
					return true;
				}

				// The position is absolute: origin at press time plus the total finger offset, not
				// an accumulated step.
				private void updateLocation(View mPreviewPanel, float lx, float ly) {
					try {
						mParams.x = (int) lx + originX;
						mParams.y = (int) ly + originY;
	
						if (mPanelVisble) {
							mWinManager.updateViewLayout(mPreviewPanel, mParams);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		private void openPanel() {
			logi("openPanel---------------------------------");
			// Returns silently until the panel and its params exist.
			if (mWinManager == null || mPreviewPanel == null || mParams == null) return;

			try {
				mWinManager.addView(mPreviewPanel, mParams);
			} catch (Exception e) {
				e.printStackTrace();
				// A window that cannot be shown, for instance without the overlay right, closes
				// the service as the window's own close does.
				unregisterReceiver(mBcr);
				onClosePreviewWindow();
			}
		}

		/**
		 * Nulling the panel makes hasWindow false, so a second close returns early. Any exception
		 * is logged and swallowed, which leaves the receiver registered.
		 */
		public void closePanel() {
			if (mWinManager == null || mPreviewPanel == null) return;
			logi("close preview window");
			try {
				mWinManager.removeView(mPreviewPanel);
				mPreviewPanel = null;
				
				unregisterReceiver(mBcr);
			} catch (Exception e) {
				loge("closePanel Exception");
				e.printStackTrace();
			}
		}

		public boolean hasWindow() {
			return mPreviewPanel != null;
		}

		public Context getContext() {
			return mContext;
		}
		
		/**
		 * Goes through the service handler, which tells the peer with an exit response and then
		 * stops the service.
		 */
		public void onClosePreviewWindow() {
			logi("onClosePreviewWindow");
			Message msg = mServiceHandler.obtainMessage(WINDOW_EVENT_CLOSE);
			mServiceHandler.sendMessageDelayed(msg, 0);
		}	

		/**
		 * Removes the panel at once, then stops the service without any exit response to the peer.
		 */
		public void onClosePreviewWindowNoNotify() {
			logi("onClosePreviewWindowNoNotify");
			closePanel();
			
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(CLOSE_SERVICE_NO_NOTIFY));
		}

		/**
		 * Only screen-off is acted on: it posts EVENT_SCREEN_OFF, which leads to an exit response
		 * and a full stop of the service.
		 */
		private BroadcastReceiver mBcr = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					Log.v(TAG, "receive Intent.ACTION_SCREEN_OFF  broadcast from system!");
					mWindowHandler.sendEmptyMessage(CameraWindowService.EVENT_SCREEN_OFF);
				}
			}
		};
	}
}
