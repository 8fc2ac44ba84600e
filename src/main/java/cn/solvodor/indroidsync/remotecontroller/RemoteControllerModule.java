/*
 * Keeps one remote-control module, reached through getModule, whose name is TAG. onCreate builds
 * the single RemoteControllerTransaction and registers ScreenOnOffReceiver for screen on and off.
 * createTransaction hands out that same object, and connectivity and screen events ask it to take
 * media control again.
 */
package cn.solvodor.indroidsync.remotecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import cn.solvodor.indroidsync.Module;
import cn.solvodor.indroidsync.Transaction;

public class RemoteControllerModule extends Module {
    public static final String TAG = "RemoteMediaController.Module";
    private RemoteControllerTransaction mTransaction = null;
    private static RemoteControllerModule sModule = null;

	public static RemoteControllerModule getModule() {
		// The instance is created lazily on the first call, and the constructor is private.
		if (null == sModule){
			sModule = new RemoteControllerModule();
		}
		return sModule;
	}

    private RemoteControllerModule() {
        super(TAG);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        Log.d(TAG, "onCreate!!");

        mTransaction = new RemoteControllerTransaction(context);
        //register Screen On / Off Receiver
        BroadcastReceiver receiver = new ScreenOnOffReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
        filter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);
    }

    @Override
    protected Transaction createTransaction() {
        // This returns null until onCreate has run, since mTransaction is only assigned there.
        return mTransaction;
    }

    @Override
    protected void onConnectivityStateChange(boolean isConnected) {
        super.onConnectivityStateChange(isConnected);

        Log.d(TAG, "Connectivity State Changed : " + isConnected);
        // Control is taken again on connect only, never on disconnect.
        if (isConnected && mTransaction != null) {
            mTransaction.acquireControl();
        }
    }

    public void reAcquireControl() {
        if (mTransaction != null) {
            mTransaction.reAcquireControl();
        }
    }
}
