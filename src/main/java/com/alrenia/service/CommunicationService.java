package com.alrenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.Util.WifiHelper;
import com.fh.hdutil.IActions;
import com.fh.util.Dbug;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.udp.UdpDeviceListener;
import com.valtetor.util.CommandManager;

/**
 * Keeps the command channel of the legacy Wi-Fi drone (PLANE_TYPE 0) open and turns the device's
 * replies into broadcasts. It is started through the "service_command" extra: 1 opens the
 * CommandHub to the Wi-Fi gateway (the drone), 2 closes it.
 */
public class CommunicationService extends Service implements UdpDeviceListener, IActions {
    private static final String tag = CommunicationService.class.getSimpleName();

    /** Set by the control screen while the stream runs at VGA size. */
    public static boolean isVga;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; this is a started service only.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UdpClientImpl.getInstance().registerUdpDeviceListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        switch (intent.getIntExtra("service_command", -1)) {
            case 1: // connect
                if (!CommandHub.getInstance().isActive()) {
                    String ip = WifiHelper.getInstance(this).getConnectedWifiIp();
                    Dbug.i(tag, "ConnectionMSG connect device IP=" + ip);
                    CommandHub.getInstance().createClient(ip);
                }
                break;
            case 2: // disconnect
                CommandHub.getInstance().closeClient();
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        UdpClientImpl.getInstance().unregisterUdpDeviceListener(this);
        CommandHub.getInstance().closeClient();
        super.onDestroy();
    }

    @Override
    public void onCreateSuccess() {
        sendBroadcast(new Intent(ACTION_INIT_CTP_SOCKET_SUCCESS));
    }

    @Override
    public void onError(int code, String msg) {
        Dbug.e(tag, "ConnectionMSG error " + code + ": " + msg);
        Intent intent = new Intent(ACTION_DEVICE_CONNECTION_ERROR);
        intent.putExtra("device_connection_error", code);
        sendBroadcast(intent);
    }

    /**
     * The first parameter of each reply is kept as the device status of its command, which the
     * control screen reads back. Command 3100 goes out as generic data, every other one as
     * special data.
     */
    @Override
    public void onReceive(StateInfo info) {
        String cmd = info.getCmdNumber();
        String[] params = info.getParam();
        if (params != null && params.length > 0 && params[0] != null) {
            CommandManager.getInstance().setDeviceStatus(cmd, params[0]);
        }
        Intent intent;
        if ("3100".equals(cmd)) {
            intent = new Intent(ACTION_GENERIC_DATA);
            intent.putExtra("generic_state", info);
        } else {
            intent = new Intent(ACTION_SPECIAL_DATA);
            intent.putExtra("special_state", info);
        }
        sendBroadcast(intent);
    }
}
