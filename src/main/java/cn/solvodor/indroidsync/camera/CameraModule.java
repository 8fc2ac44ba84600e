/*
 * Defines the CAMERA sync module, which tracks the camera preview window setting and passes link
 * and setting changes to the preview window. That window is held in a static field set through
 * setServer, and the constructor resets it to null. When the connection drops, the module calls
 * onClosePreviewWindowNoNotify on the window; enabling the setting shows it, and disabling it
 * sends a hide request to CameraWindowService.
 */
package cn.solvodor.indroidsync.camera;

import android.content.Intent;
import android.util.Log;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.Module;
import cn.solvodor.indroidsync.Transaction;
import cn.solvodor.indroidsync.camera.CameraWindowService.PreviewWindow;
import cn.solvodor.indroidsync.data.ProjoList;

import java.util.UUID;

public class CameraModule extends Module {
	
	public static final String TAG = "CameraModule";
    public static final String  CAMERA = "CAMERA";
    public static final int HIDE_PREVIEW_WINDOW = 101;
    
    private static final String PREVIEW_SETTING = "camera_window_settings";
    
	/**
	 * Shared by all instances, so each new CameraModule clears whatever window was registered
	 * before.
	 */
	private static PreviewWindow mServer ;
    static private boolean mSettingHasWindow;
    
    DefaultSyncManager.OnChannelCallBack cb = new DefaultSyncManager.OnChannelCallBack() {
		
		@Override
		public void onRetrive(ProjoList list) {
			
		}
		
		@Override
		public void onDestory() {
			
		}
		
		@Override
		public void onCreateComplete(boolean success, boolean reconnected) {
			
		}
	};
	
	public CameraModule(){
		
		super(CAMERA, new String[]{PREVIEW_SETTING});
		// Seeds the flag from the manager's current state; onFeatureStateChange keeps it updated
		// afterwards.
		mSettingHasWindow = DefaultSyncManager.getDefault().isFeatureEnabled(PREVIEW_SETTING);
		setServer(null);
	}
    
	@Override
	protected Transaction createTransaction() {
		return new CameraTransaction();
	}

	public static void setServer(PreviewWindow server){
		mServer = server;
	}

	@Override
	public void onConnectivityStateChange(boolean connected) {
		Log.i(TAG, "Phone: connetivity state change: connection is " + connected);
		if(!connected){
			if(mServer != null){
				Log.i(TAG, "will onClosePreviewWindowNoNotify");
				mServer.onClosePreviewWindowNoNotify();
			}
		}
	}
	
	@Override
	public void onFeatureStateChange(String feature, boolean enabled) {
		if(feature.equals(PREVIEW_SETTING)){
			mSettingHasWindow = enabled;
			Log.i(TAG, "camera_window_settings---------------------------------"+ mSettingHasWindow);
			if(mServer != null){
				if (enabled) {
					// Only reached when enabled is true, so displayWindow always receives true
					// here.
					mServer.displayWindow(mSettingHasWindow);
				} else {
					Intent close = new Intent(mServer.getContext(),
							CameraWindowService.class);
					// The service reads this extra to select the hide request.
					close.putExtra("requestId", HIDE_PREVIEW_WINDOW);
					mServer.getContext().startService(close);
				}
			}
		}
	}
	
	public static boolean getWindowSetting(){
		return mSettingHasWindow;
	}
	
	@Override
	public DefaultSyncManager.OnChannelCallBack getChannelCallBack(UUID uuid) {
		 // A compareTo result of 0 means an equal UUID, so only the preview channel gets the empty
		 // callback.
		 return (uuid.compareTo(CameraWindowService.PREVIEW_UUID) == 0) ? cb : null;
	}
	
}
