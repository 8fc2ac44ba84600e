/*
 * Asks the remote-control module to drop and retake media control whenever the screen turns on or
 * off; other actions are ignored. The module is fetched through getModule on every broadcast.
 */
package cn.solvodor.indroidsync.remotecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenOnOffReceiver extends BroadcastReceiver {
	private static final String TAG = "RemoteMediaController.ScreenOnOffReveiver";
	private RemoteControllerModule mModule = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    	mModule = RemoteControllerModule.getModule();
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
        	Log.i(TAG, "Screen On!!");
        	mModule.reAcquireControl();
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
        	Log.i(TAG, "Screen Off!!");
        	mModule.reAcquireControl();
        }
    }
}
