/*
 * A single instance owns at most one open socket: startUdp binds it and starts a named thread that
 * blocks in receive until that socket closes, and closeUdp closes it, which ends the loop.
 * Listeners are added one by one and cleared all together; each delivery walks a copy of the set,
 * so adding or clearing listeners during a callback does not disturb the walk. Bind and receive
 * failures reach listeners through onError with code 2, posted like the data.
 */
package com.Util;

import android.os.Handler;
import android.os.Looper;

import com.fh.util.Dbug;
import com.task.IGpsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashSet;

/**
 * UDP服务端: receives the board's reports (CC 5A 01 82 ... frames: version/description, update
 * results, real-time data) on a local port. Every datagram goes to the listeners as it came, on
 * the main thread.
 */
public class UDPServerGPS {

    private static final String TAG = UDPServerGPS.class.getSimpleName();

    private static final int ERROR_NETWORK_EXCEPTION = 2;

    private static UDPServerGPS udpServerGPS;
    private volatile DatagramSocket mSocket;
    private final HashSet<IGpsListener> iGpsListeners = new HashSet<>();
    /**
     * Made once in the constructor so every delivery and error reaches listeners on the main
     * thread, whichever thread found it.
     */
    private final Handler mHandler;

    private UDPServerGPS() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static UDPServerGPS getInstance() {
        if (udpServerGPS == null)
            synchronized (UDPServerGPS.class) {
                if (udpServerGPS == null)
                    udpServerGPS = new UDPServerGPS();
            }
        return udpServerGPS;
    }

    /**
     * Binds the local port and starts receiving; a server that is already open keeps running.
     *
     * @param deviceIp the board that reports here (only logged: it sends from its own address)
     * @param port     local port
     */
    public synchronized void startUdp(String deviceIp, int port) {
        // While a socket is open, a second call does nothing, even with a different port.
        if (getSocketState()) {
            return;
        }
        try {
            // Created unbound so that address reuse can be set before bind; set after binding it
            // would not apply.
            DatagramSocket socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                // Closes the half-set-up socket before the outer catch logs the failure and
                // reports it, so mSocket stays null.
                socket.close();
                throw e;
            }
            mSocket = socket;
        } catch (IOException e) {
            Dbug.e(TAG, "bind " + port + " failed: " + e.getMessage());
            notifyError(ERROR_NETWORK_EXCEPTION, e.getMessage());
            return;
        }
        Dbug.i(TAG, "Listening on " + port + " for " + deviceIp);
        // The thread keeps its own reference, so closeUdp setting mSocket to null does not change
        // which socket this loop watches; the loop ends only when that socket is closed.
        final DatagramSocket socket = mSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, TAG).start();
    }

    public synchronized void closeUdp() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    public boolean getSocketState() {
        return mSocket != null && !mSocket.isClosed();
    }

    public void registerListener(IGpsListener listener) {
        if (listener != null) {
            synchronized (iGpsListeners) {
                iGpsListeners.add(listener);
            }
        }
    }

    public void releaseListener() {
        synchronized (iGpsListeners) {
            iGpsListeners.clear();
        }
    }

    private void receive(DatagramSocket socket) {
        // One buffer reused for every packet; a datagram longer than 2048 bytes is cut to 2048.
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // closeUdp makes the blocked receive throw; this check keeps that planned stop
                // from being reported as an error.
                if (!socket.isClosed()) {
                    notifyError(ERROR_NETWORK_EXCEPTION, e.getMessage());
                }
                continue;
            }
            // Copied out because buf is overwritten by the next receive before the posted Runnable
            // may run.
            final byte[] data = new byte[packet.getLength()];
            System.arraycopy(buf, 0, data, 0, data.length);
            // Main-thread messages run in the order posted, so listeners get datagrams in the
            // order they were received.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IGpsListener listener : copyListeners()) {
                        listener.onGpsResult(data);
                    }
                }
            });
        }
    }

    private void notifyError(final int code, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IGpsListener listener : copyListeners()) {
                    listener.onError(code, message);
                }
            }
        });
    }

    /**
     * Snapshot taken under the lock, so callbacks run without holding it.
     */
    private HashSet<IGpsListener> copyListeners() {
        synchronized (iGpsListeners) {
            return new HashSet<>(iGpsListeners);
        }
    }
}
