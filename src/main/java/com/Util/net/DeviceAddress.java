package com.Util.net;

/**
 * The device address setting. The code names the drone by its own address on the drone's Wi-Fi
 * (192.168.80.1, 192.168.28.1, 192.168.8.1); the system property rxdrone.device.host, when set,
 * takes its place for every socket opened to the drone, so that a run talks to a drone stand-in on
 * this machine. Unset, as on a phone, the address the code names stays.
 */
public final class DeviceAddress {

    public static final String PROPERTY = "rxdrone.device.host";

    private DeviceAddress() {
    }

    /** The host to open a socket to in place of the device address ip. */
    public static String resolve(String ip) {
        String host = System.getProperty(PROPERTY);
        return host == null || host.isEmpty() ? ip : host;
    }
}
