/*
 * Manages the server side's Bluetooth channels in one map keyed by UUID. Requests from prepare,
 * createChannel and destoryChannle are posted as numbered messages to a private handler thread.
 * That thread opens the listening server on the custom UUID, connects client channels to the
 * locked device, closes channels and forwards data. listenChannel, getChannel and send act
 * directly on the caller's thread, so the map is synchronized and compound updates hold its lock.
 * State changes and retrieved data reach the transport handler as messages with what 3 and 5.
 */
package cn.solvodor.indroidsync.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.solvodor.indroidsync.DefaultSyncManager;
import cn.solvodor.indroidsync.DefaultSyncManager.OnChannelCallBack;
import cn.solvodor.indroidsync.Enviroment;
import cn.solvodor.indroidsync.LogTag;
import cn.solvodor.indroidsync.data.ProjoList;
import cn.solvodor.indroidsync.transport.ClientBTChannelManager.ChannelCreateData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public class SingleBTChannelManagerServer implements BluetoothChannelManager {
    /**
     * prepare compares its argument with this exact string; any other value, null included, clears
     * all channels instead of listening.
     */
    static final String SETUP = "setup";

    private static final String TAG = "<SCMS>";

    private Executor mExecutor;

    /**
     * Holds every open channel, including the listening server under mCustomUUID; it is written on
     * the SCMS thread and by listenChannel on caller threads.
     */
    private Map<UUID, BluetoothChannel> mChannelMap;

    /**
     * Key of the listening server that send writes through; it is the same getUUID(1, false) value
     * that handleMessage checks as the main channel.
     */
    private final UUID mCustomUUID;
    
    /**
     * Runs on its own SCMS looper, so its messages are handled one at a time, in posting order.
     */
    private MyHandler mHandler;
    
    /**
     * Receives state reports (what 3, state in arg1) and retrieved data (what 5).
     */
    private final Handler mTransportHandler;
    
    SingleBTChannelManagerServer(Handler handler, Executor executor, Context context) {
        mTransportHandler = handler;
        mCustomUUID = Enviroment.getDefault().getUUID(1, false);
        mExecutor = executor;
        // Synchronized, since listenChannel, send and getChannel run on the callers' threads.
        mChannelMap = Collections.synchronizedMap(new HashMap<UUID, BluetoothChannel>());

        // The thread is started before getLooper is called, which waits until the looper exists,
        // so mHandler is bound when the constructor returns.
        HandlerThread handlerThread = new HandlerThread("SCMS");
        handlerThread.start();
        // Each server and channel created below is given this handler.
        mHandler = new MyHandler(handlerThread.getLooper());
    }

    class MyHandler extends Handler {
        MyHandler(Looper looper) {
            super(looper);
        }

        Runnable mmRunnable = new Runnable() {
            @Override
            public void run() {
                logw("another channel can not be ready in 3s, run clear msg.");
                clearChannel();
            }
        };

        /**
         * Used only to name the message in the log line; code 5 and unknown codes give an empty
         * string.
         */
        private String convertMessage(int msg) {
            switch (msg) {
            case 1:
                return "SETUP_MSG";
            case 4:
                return "CLEAR_MSG";
            case 2:
                return "CLIENT_CLOSE_MSG";
            case 6:
                return "DESTORY_CHANNEL_MSG";
            case 7:
                return "NEW_CLIENT_MSG";
            case 3:
                return "RETRIVE_MSG";
            }
            return "";
        }

        @Override
        public void handleMessage(Message msg) {
            logv("handleMessage:" + convertMessage(msg.what));
            Enviroment env = Enviroment.getDefault();
            switch (msg.what) {
            case 1: { // SETUP_MSG
                listenUp();
                break;
            }

            case 4: // CLEAR_MSG
                clearChannel();
                break;

            // Only a close on the main UUID clears the map; closes on other UUIDs leave every
            // entry in place.
            case 2: { // CLIENT_CLOSE_MSG
                BluetoothChannel ch = (BluetoothChannel) msg.obj;
                UUID uuid = ch.getUUID();
                logv("CLIENT_CLOSE_MSG on server:" + uuid);
                if (!env.isMainChannel(ch.getUUID(),false)) {
                    logv("not main channel ingore it");
                }
                UUID mainUUID = env.getUUID(1,false);
                if (mainUUID.equals(uuid)) {
                    clearChannel();
                }

                break;
            }

            // Handles createChannel on the SCMS thread. Discovery is cancelled before connecting.
            // On success the channel is stored under the requested UUID. The callback's second
            // argument is true here, while listenChannel passes false.
            case 5: { // create a private client channel to the locked device
                ChannelCreateData data = (ChannelCreateData) msg.obj;
                DefaultSyncManager manager = DefaultSyncManager.getDefault();
                String address = manager.getLockedAddress();
                if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.cancelDiscovery();
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    try {
                        BluetoothChannel privateChannel = new ClientBTPrivateChannel(device, data.uuid,
                                mHandler, data.callback);
                        mChannelMap.put(data.uuid, privateChannel);
                        data.callback.onCreateComplete(true, true);
                    } catch (IOException e) {
                        data.callback.onCreateComplete(false, true);
                        e.printStackTrace();
                        adapter.cancelDiscovery();
                    }
                } else {
                    // With a malformed or null locked address, only this warning is logged.
                    logw("create channel error in ClientBTChannelManager because of invalid address");
                }
                break;
            }

            // A UUID with no entry is ignored; otherwise the channel is closed before its entry is
            // removed.
            case 6: { // DESTORY_CHANNEL_MSG
                UUID uuid = (UUID) msg.obj;
                BluetoothChannel ch = mChannelMap.get(uuid);
                if(ch != null){
                    ch.close();
                	mChannelMap.remove(uuid);
                }
                break;
            }

            // State 4 is reported only when the server's UUID passes isMainChannel and also equals
            // getUUID(1, false). The early return has the same effect as the break.
            case 7: { // NEW_CLIENT_MSG
                BluetoothServer server = (BluetoothServer) msg.obj;
                if (!env.isMainChannel(server.getUUID(),false)) {
                    log("not main channel, ingore it");
                    return;
                } else {
                    UUID mainUUID = env.getUUID(1,false);
                    if (mainUUID.equals(server.getUUID())) {
                        notifyStateChanged(4);
                    } else {
                        logw("unknow main channel:" + server.getUUID()
                                + " with NEW_CLIENT_MSG");
                    }
                }

                break;
            }

            // Relays the payload unchanged to the transport handler as what 5.
            case 3: { // RETRIVE_MSG
                Message m = mTransportHandler.obtainMessage(5);
                m.obj = msg.obj;
                m.sendToTarget();
                break;
            }

            default:
                break;
            }
        }

        /**
         * All channels are closed first and the map is cleared afterwards, so nothing is removed
         * while iterating. The map is held meanwhile, so a channel listenChannel adds is not
         * dropped unclosed. State 3 is reported even when the map was already empty.
         */
        private void clearChannel() {
            synchronized (mChannelMap) {
            	Iterator<BluetoothChannel> iterator = mChannelMap.values().iterator();
                while(iterator.hasNext()) {
                    BluetoothChannel c = iterator.next();
                    c.close();
                }
                mChannelMap.clear();
            }
            
            notifyStateChanged(3);

        }

        /**
         * Example: clearChannel passes 3, so the transport handler receives what 3 with arg1 set
         * to 3.
         */
        private void notifyStateChanged(int state) {
            Message m = mTransportHandler
                    .obtainMessage(3);
            m.arg1=state;
            m.sendToTarget();
        }

        /**
         * Listening starts only when the map is empty; otherwise only a warning is logged. The
         * server is started on the executor and then stored under mCustomUUID. On IOException,
         * clearChannel closes whatever is in the map and reports state 3.
         */
        private void listenUp() {
            if (!mChannelMap.isEmpty()) {
                logw("channelMap not empty in SETUP_MSG, clear it.");
            }else{
                try {
                    BluetoothServer server = new BluetoothServer(
                            mHandler, "BluetoothCustomChannel", mCustomUUID);
                    logi("CUSTOM server listen SUCCESS in SETUP_MSG");
                    mExecutor.execute(server);
                    mChannelMap.put(mCustomUUID, server);
                } catch (IOException e) {
                    loge("Server listen error in SETUP_MSG:" + e.getMessage());
                    LogTag.printExp(TAG, e);
                    clearChannel();
                }
            }
        }
    }

    @Override
    public void prepare(String lockedAddr) {
        log("ServerBTChannelManager prepare:" + lockedAddr);
        // Example: prepare("setup") posts what 1 carrying the string; any other string posts what
        // 4, which closes every channel.
        if (SETUP.equals(lockedAddr)) {
            Message m = mHandler.obtainMessage(1);
            m.obj=lockedAddr;
            m.sendToTarget();
        } else {
            mHandler.obtainMessage(4).sendToTarget();
        }

    }

    @Override
    public BluetoothChannel getChannel(UUID uuid) {
        // Reads on the caller's thread; returns null for a UUID with no channel, as before the
        // setup listen has stored its server.
        return mChannelMap.get(uuid);
    }
    
    @Override
    public void createChannel(UUID uuid,OnChannelCallBack callback){
        // Only queues the request; the connection and the callback happen later on the SCMS
        // thread, in case 5.
        Message m = mHandler.obtainMessage(5);
        ChannelCreateData data = new ChannelCreateData(uuid, callback);
        m.obj = data;
        m.sendToTarget();
    }
    
    @Override
    public void destoryChannle(UUID uuid){
        // Queued on the same handler as createChannel, so a destroy posted after a create is
        // handled after it.
        Message m = mHandler.obtainMessage(6);
        m.obj = uuid;
        m.sendToTarget();
    }
    
    @Override
    public boolean listenChannel(UUID uuid,OnChannelCallBack callBack) {
        BluetoothServer server = null;
        try {
            // This runs on the caller's thread, not on the SCMS handler, so it holds the map. An
            // existing channel for the UUID is closed and then replaced in the map.
            synchronized (mChannelMap) {
                BluetoothChannel channel = mChannelMap.get(uuid);
                if(channel!=null){
                   logw("channel:"+uuid+" was already exist, close it now.");
                   channel.close();
                }
                server = new ServerBTPrivateChannel(
                        mHandler, uuid.toString(), uuid,callBack);
                mExecutor.execute(server);
                mChannelMap.put(uuid, server);
            }
            // The callback runs outside the lock and after the server is stored, so a callback
            // that calls getChannel finds the new entry.
            callBack.onCreateComplete(true,false);
            return true;
        } catch (IOException e) {
            // On failure nothing new is stored, though a channel that already existed for the UUID
            // has been closed.
            callBack.onCreateComplete(false,false);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void send(ProjoList write,boolean isSync) {
        // Writes always go through the listening server on mCustomUUID, whatever UUIDs the other
        // channels use.
        BluetoothChannel c = mChannelMap.get(mCustomUUID);
        if (c != null) {
            c.send(write);
        } else {
            logw("channel not ready");
            // Without that server, the write's callback message, if it has one, is sent at once
            // with arg1 set to -1.
            Message msg = write.getCallbackMsg();
            if (msg != null) {
                msg.arg1 = -1;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Each log helper writes under the tag "Sync", with TAG prefixed to the message.
     */
    private static void logv(String msg) {
        Log.v("Sync", TAG + msg);
    }

    private static void log(String msg) {
        Log.d("Sync", TAG + msg);
    }

    private static void logw(String msg) {
        Log.w("Sync", TAG + msg);
    }

    private static void logi(String msg) {
        Log.i("Sync", TAG + msg);
    }
    
    private static void loge(String msg) {
        Log.e("Sync", TAG + msg);
    }
}
