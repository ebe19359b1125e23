/*
 * Keeps a started Android service in charge of the device link that ClientManager owns, reaching
 * it over a Wi-Fi network that needs no internet access. A connect command stores the IP and
 * queues message 1 on a main-looper handler. That handler registers a network callback, and when
 * the network appears it binds the process to it and opens the client. The connect-state listener
 * then registers for notifications and requests device access, or stops the heartbeat and GPS UDP
 * when the link drops. mNetworkCallback is the one pending callback that both the connect path and
 * the cleanup path read and clear.
 */
package com.alrenia.service.hdservice;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.Util.UDPClientGPS;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.alrenia.device.cmd.CommandBus;
import com.alrenia.device.cmd.CommandHandler;
import com.alrenia.rxdrone.MainApplication;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.task.HeartbeatTask;

import java.util.concurrent.atomic.AtomicReference;

public class CommunicationService extends Service implements OnNotifyListener, IConstant, IActions {
    private static final String tag = CommunicationService.class.getSimpleName();

    private MainApplication mApplication;
    private CommandHandler mCommandHandler;
    private Handler mHandler;

    private HeartbeatTask mHeartbeatTask = null;
    /**
     * Set by every connect command and read only when the network becomes available, so a later
     * command changes the IP that a pending attempt will use.
     */
    private String deviceIp;
    /**
     * Holds the single registered callback still waiting for a network. Whoever swaps it to null
     * owns unregistering it, so a stale or cleared callback cannot also connect.
     */
    private final AtomicReference<ConnectivityManager.NetworkCallback> mNetworkCallback = new AtomicReference<>();
    private static final int MSG_CONNECT_CTP = 17;
    private static final int MSG_CONNECTFAIL_CTP = 20;
    private static final int MSG_DISCONNECT_CTP = 18;

    public static final int MSG_HEARTBEAT_CONNECTION_TIMEOUT = 16;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Dbug.i(tag, "onCreate-service: ");
        ClientManager.getClient().registerConnectStateListener(connectStateListener);
        mApplication = MainApplication.getApplication();
        mCommandHandler = new CommandHandler(this);
        // Field initializers run at construction, so callback is already set here, and message 1
        // is handled on the main thread.
        mHandler = new Handler(getMainLooper(), callback);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; nothing is done and it
        // stays sticky.
        if(intent == null) return START_STICKY;
        // A missing extra gives -1, which falls to the default branch and is ignored.
        int cmd = intent.getIntExtra("service_command", -1);
        switch (cmd) {
            case 1: // connect
                boolean isConnected = ClientManager.getClient().isConnected();
                deviceIp = intent.getStringExtra("connect_ip");
                if(!isConnected) {
                    // message 1 starts the device connection in the handler callback
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 500);
                }
                Dbug.i(tag, "ConnectionMSG Second, connect device IP=" + deviceIp + ", isConnected=" + isConnected);
                break;
            case 2: // disconnect
                Dbug.i(tag, "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP ");
                // Cancels a connect attempt that is still waiting in its 500 ms delay.
                mHandler.removeMessages(1);
                clearResource();
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Dbug.i(tag, "Communication-onDestroy");
        release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Resources are released before stopSelf, and release is written so that running again
        // from onDestroy only repeats idempotent unregister and close steps.
        release();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Dbug.e(tag, "onTrimMemory level=" + level);
    }

    @Override
    public void onNotify(NotifyInfo data) {
        if (data == null) return;
        // Recreated lazily because notifications can arrive after clearResource has stopped the
        // handler.
        if(mCommandHandler == null)
        	mCommandHandler = new CommandHandler(this);
        if (data.getErrorType() != 0) {
            mCommandHandler.handleErrorCommand(data);
            // A failed APP_ACCESS detaches this listener; only a later connected state (case 0)
            // registers it again.
            if ("APP_ACCESS".equals(data.getTopic())) {
                ClientManager.getClient().unregisterNotifyListener(this);
            }
        } else {
            mCommandHandler.handleCommand(data);
        }
        // Every notification, error or not, is also published on the command bus after local
        // handling.
        CommandBus.getInstance().notify(data);
    }

    /**
     * Shared by the disconnect command and release. It stops command handling, drops any pending
     * network request and closes the client, and app resources are released only when no BLE
     * connection remains.
     */
    private void clearResource(){
        Dbug.w(tag, "clearResource");
        if (mCommandHandler != null) {
            mCommandHandler.stopCommandHandler();
        }
        unregisterPendingNetworkCallback();
        ClientManager.getClient().close();
        if(!mApplication.connectedBle){
            mApplication.releaseAppResource();
        }
    }

    private void unregisterPendingNetworkCallback() {
        // getAndSet makes this caller the sole owner of the pending callback, so this method
        // unregisters it at most once.
        ConnectivityManager.NetworkCallback pending = mNetworkCallback.getAndSet(null);
        if (pending == null) return;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        try {
            if (connMgr != null) connMgr.unregisterNetworkCallback(pending);
        } catch (IllegalArgumentException e) {
            Dbug.w(tag, "network callback already unregistered");
        }
    }
    /**
     * 释放资源
     */
    private void release() {

        Dbug.i(tag, "ConnectionMSG:release: ");
        ClientManager.getClient().unregisterNotifyListener(this);
        ClientManager.getClient().unregisterConnectStateListener(connectStateListener);
        clearResource();
        // Runs after clearResource, because clearResource still calls getClient().close().
        ClientManager.release();
    }

    private OnConnectStateListener connectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer stateCode) {
            int passedStates = 0;
            switch (stateCode) {
                case 0: // connected
                    Dbug.i(tag, "ConnectionMSG:DEVICE_STATE_CONNECTED-Comm: ");
                    // Notifications are only listened for while connected; the matching unregister
                    // happens in onNotify on an access error and in release.
                    ClientManager.getClient().registerNotifyListener(CommunicationService.this);
                    ClientManager.getClient().tryToAccessDevice(String.valueOf(mApplication.getAppVersion()),
                            new SendResponse() {
                                @Override
                                public void onResponse(Integer status) {
                                    // Any status other than 1 is only logged, and the connection
                                    // is left as it is.
                                    if (status != 1) {
                                        Dbug.e(tag, "ConnectionMSG Send AccessDevice failed!!!");
                                    }
                                }
                            });
                    break;
                // The cases fall through on purpose. States 3 and 4 broadcast a timeout and then
                // run the disconnect and not-ready steps, and 1 runs both of the latter. For
                // example, state 4 broadcasts, sets passedStates to 1 and logs "UNREADY: 2", while
                // -1 logs "UNREADY: 1". Every case stops the heartbeat and the GPS UDP link.
                case 3:
                case 4: // connection timed out
                    sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-CONNECTION_TIMEOUT: " + 0);
                case 1: // disconnected
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-DISCONNECTED: " + 1);
                    passedStates = 1;
                case -1: // not ready
                    Dbug.e(tag, "ConnectionMSG:stop mHeartbeatTask1-UNREADY: " + (passedStates + 1));
                    if(mCommandHandler != null)
                        mCommandHandler.stopHeartBeatTask();
                    UDPClientGPS.getInstance().disconnectGpsUdp();

                    break;
                default:
                    break;
            }
        }
    };

    private void connectDevice_(final String ip) {
        boolean isConnected = ClientManager.getClient().isConnected();
        Dbug.i(tag, "Second, connect device IP=" + ip + ", isConnected=" + isConnected);
        if(!isConnected) {
            Dbug.i(tag, "SDK_INT="+Build.VERSION.SDK_INT);
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            // 获取WIFI网络信息
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(1);
            builder.removeCapability(12);
            builder.removeTransportType(0);
            NetworkRequest request =builder.build();
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Dbug.i(tag, "onAvailable.... ");
                    connMgr.unregisterNetworkCallback(this);
                    connMgr.bindProcessToNetwork(network);
                    Dbug.i(tag, "ConnectionMSG:onAvailable....create ClientManager ");
                    ClientManager.getClient().create(ip, 3333);
                }
            };
            try {
                if (connMgr != null) {
                    connMgr.registerNetworkCallback(request, networkCallback);
                }
            } catch (Exception e) {
                ClientManager.getClient().create(ip, 3333);
            }
        }

    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connect to the device
                    // A false connectedWifi flag is only logged; the attempt still proceeds.
                    if(!mApplication.connectedWifi){
                      Dbug.i(tag, "ConnectionMSG- mApplication.connectedWifi false");

                    }
                    // Checked again because the client may have connected during the 500 ms delay.
                    boolean isConnected = ClientManager.getClient().isConnected();
                    if(!isConnected) {
                        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        // 获取WIFI网络信息
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        // Android constants: Wi-Fi transport, with the INTERNET capability and the
                        // cellular transport removed, so a Wi-Fi network without internet access
                        // still matches.
                        builder.addTransportType(1);
                        builder.removeCapability(12);
                        builder.removeTransportType(0);
                        NetworkRequest request =builder.build();
                        Dbug.i(tag, "ConnectionMSG- ConnectivityManager");
                        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                Dbug.i(tag, "ConnectionMSG- onAvailable.... ");
                                // Only the callback still stored in mNetworkCallback may connect.
                                // One that was replaced, cleared by clearResource, or already
                                // fired returns here, so repeated onAvailable calls cannot create
                                // the client twice.
                                if (!mNetworkCallback.compareAndSet(this, null)) return;
                                if(connMgr != null){
                                    connMgr.unregisterNetworkCallback(this);
                                    // Binding the process routes its sockets over this Wi-Fi
                                    // network even though it has no internet access.
                                    connMgr.bindProcessToNetwork(network);
                                } else {
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                                // Reads deviceIp now, so it uses the IP from the most recent
                                // connect command.
                                boolean result = ClientManager.getClient().create(deviceIp, 3333);
                                Dbug.i(tag, "ConnectionMSG result="+result);
                            }

                            @Override
                            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                                super.onCapabilitiesChanged(network, networkCapabilities);
                            }

                            @Override
                            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                                super.onLinkPropertiesChanged(network, linkProperties);
                            }

                            @Override
                            public void onBlockedStatusChanged(Network network, boolean blocked) {
                                super.onBlockedStatusChanged(network, blocked);
                            }
                        };
                        try {
                            if (connMgr != null) {
                                // Any earlier pending callback is removed before the new one is
                                // stored. Storing it before registering means an immediate
                                // onAvailable already finds itself in the reference.
                                unregisterPendingNetworkCallback();
                                mNetworkCallback.set(networkCallback);
                                connMgr.registerNetworkCallback(request, networkCallback);
                            }
                        } catch (Exception e) {
                            // If registration throws, the reference is cleared only if it still
                            // holds this callback, and the client is created directly without
                            // binding the process to a network.
                            mNetworkCallback.compareAndSet(networkCallback, null);
                            ClientManager.getClient().create(deviceIp, 3333);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false also lets the Handler run its own handleMessage, which does nothing
            // here.
            return false;
        }
    };
}
