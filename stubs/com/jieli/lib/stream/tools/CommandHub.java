// Stand-in for the JieLi stream SDK class (not served by any registry): the command hub of the
// legacy Wi-Fi drone. It sends "CTP:" text commands over UDP through the in-tree UdpClientImpl
// (device and phone both use port CTP_PORT) and is active while that client's socket is up.
package com.jieli.lib.stream.tools;

import com.Util.net.DeviceAddress;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.udp.UdpDeviceListener;

public class CommandHub implements UdpDeviceListener {
    /** UDP port of the command channel, on the device and on the phone alike. */
    private static final int CTP_PORT = 3333;
    private static CommandHub instance;
    private volatile boolean active;

    private CommandHub() {
        UdpClientImpl.getInstance().registerUdpDeviceListener(this);
    }

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    /** Opens the command socket to the device at ip; listeners hear onCreateSuccess when it is up. */
    public void createClient(String ip) {
        UdpClientImpl.getInstance().createClient(DeviceAddress.resolve(ip), CTP_PORT);
    }

    public void closeClient() {
        active = false;
        UdpClientImpl.getInstance().closeClient();
    }

    public boolean isActive() {
        return active;
    }

    /** Asks the device for the state of cmd; the reply comes back as a StateInfo. */
    public void requestStatus(String id, String cmd) {
        UdpClientImpl.getInstance().requestStatus(id, cmd);
    }

    public void sendCommand(String id, String cmd, String... params) {
        UdpClientImpl.getInstance().sendCommand(id, cmd, params);
    }

    @Override
    public void onCreateSuccess() {
        active = true;
    }

    @Override
    public void onError(int code, String msg) {
        active = false;
    }

    @Override
    public void onReceive(StateInfo info) {
    }
}
