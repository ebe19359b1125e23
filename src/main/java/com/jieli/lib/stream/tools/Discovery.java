/*
 * Finds devices on the local network by sending a search datagram to a multicast group and
 * reporting replies through a listener. discover() opens and joins a MulticastSocket on first use,
 * starts one ReceiverThread on it, then sends the search text three times, 50 ms apart. The
 * receiver passes each reply that starts with "MSSDP_NOTIFY" to onSuccess as the sender's IP plus
 * the text after the first space. Socket errors go to onFailure. release() posts message 1000 to a
 * private HandlerThread that closes the socket, stops the receiver and quits that thread, holding
 * the same instance lock that discover() and sendData() use.
 */
package com.jieli.lib.stream.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fh.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.Random;

public class Discovery {
    private static final String TAG = Discovery.class.getSimpleName();
    /**
     * Shared by discover, sendData and the teardown message; null means no group socket is open
     * yet, and openSocket is called again on the next discover or send.
     */
    private MulticastSocket socket = null;
    private ReceiverThread receiver = null;
    /**
     * Used both as the local port the multicast socket binds to and as the destination port of
     * every search packet.
     */
    private volatile int port = 3333;
    private volatile String broadcastIp = "224.0.0.1";
    private HandlerThread handlerThread;
    private Handler handler;
    private OnDiscoverListener listener;
    /**
     * Set only by openSocket and used as the destination of each search packet.
     */
    private InetAddress groupAddress;
    private ServerSocket serverSocket;

    public Discovery() {
        this("224.0.0.1", 3333);
    }

    public Discovery(int port) {
        this("224.0.0.1", port);
    }

    public Discovery(String broadcastIp, int port) {
        this.broadcastIp = broadcastIp;
        this.port = port;
        // The random suffix gives each instance's handler thread a distinct name.
        handlerThread = new HandlerThread("HandlerThread_" + new Random().nextInt(Integer.MAX_VALUE));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1000 releases all sockets and stops the worker threads
                if (msg.what == 1000) synchronized (Discovery.this) {
                    // Closing the socket makes a receive blocked in ReceiverThread throw, so that
                    // thread reports onFailure and leaves its loop; clearing its running flag
                    // alone would not wake it.
                    if (socket != null) {
                        socket.disconnect();
                        socket.close();
                        socket = null;
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (receiver != null) {
                        receiver.stopReceiving();
                        receiver = null;
                    }
                    // Pending messages are dropped before quitSafely, so a second queued 1000
                    // cannot run after the sockets are gone.
                    handler.removeCallbacksAndMessages(null);
                    if (handlerThread != null) {
                        handlerThread.quitSafely();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Takes effect only when a socket is next opened and for later sends; an already open socket
     * stays bound to the old port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setBroadcastIp(String broadcastIp) {
        this.broadcastIp = broadcastIp;
    }

    public void setOnDiscoverListener(OnDiscoverListener listener) {
        this.listener = listener;
    }

    /**
     * Runs with the instance lock held by its callers. On failure it closes any half-opened
     * socket, leaves socket null and reports onFailure, so callers must re-check socket
     * afterwards.
     */
    private void openSocket() {
        try {
            socket = new MulticastSocket(port);
            socket.setReuseAddress(true);
            // A time-to-live of 4 limits how many router hops the search datagrams may cross.
            socket.setTimeToLive(4);
            groupAddress = InetAddress.getByName(broadcastIp);
            socket.joinGroup(groupAddress);
        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (listener != null) {
                listener.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Blocks the caller for about 150 ms with the instance lock held, so a teardown message waits
     * until the three sends finish. Only one receiver is started per socket; later calls reuse it.
     */
    public synchronized void discover() {
        if (socket == null) {
            Dbug.e(TAG, "mSocket is null...");
            openSocket();
        }
        // If openSocket failed, no receiver starts, but the loop below still calls sendData, which
        // tries to open the socket once more per send.
        if (socket != null && receiver == null) {
            receiver = new ReceiverThread(socket);
            receiver.setListener(listener);
            receiver.start();
        }

        int count = 3;
        for (int i = 0; i < count; i++) {
            sendData("MSSDP_SEARCH  MSG".getBytes());
            SystemClock.sleep(50);
        }
    }

    /**
     * Also reached with the lock already held from discover; Java monitors are re-entrant, so this
     * does not deadlock.
     */
    private synchronized void sendData(byte[] msg) {
        try {
            if (msg == null || msg.length == 0) {
                Dbug.e(TAG, "data is null.");
                if (listener != null) {
                    listener.onFailure("data is null");
                }
                return;
            }
            Dbug.i(TAG, "start to send MSSDP...");
            DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length, groupAddress, port);
            if (socket != null) {
                socket.send(datagramPacket);
            } else {
                openSocket();
                if (socket != null) {
                    socket.send(datagramPacket);
                }
            }
        } catch (IOException e) {
            if (null != listener) {
                listener.onFailure(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Teardown is asynchronous, or runs on the caller once the handler thread has quit. Removing a
     * pending 1000 first means repeated calls are handled as
     * one.
     */
    public void release() {
        if (handler != null) {
            handler.removeMessages(1000);
            if (!handler.sendEmptyMessage(1000)) {
                handler.dispatchMessage(handler.obtainMessage(1000));
            }
        }
    }

    /**
     * Keeps its own reference to the socket and a copy of the listener taken at start, so a later
     * setOnDiscoverListener or nulling Discovery.socket does not reach a running receiver.
     */
    private static class ReceiverThread extends Thread {
        private MulticastSocket socket;
        private boolean running = false;
        private OnDiscoverListener listener;

        ReceiverThread(MulticastSocket socket) {
            this.socket = socket;
        }

        public void setListener(OnDiscoverListener listener) {
            this.listener = listener;
        }

        private void stopReceiving() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            running = true;
            Dbug.i(TAG, "ReceiverThread Running...");
            while (running) {
                if (socket == null) {
                    Dbug.w(TAG, "Receiver thread: socket is null");
                    running = false;
                    break;
                }
                // A fresh zeroed 2048-byte buffer per datagram; longer replies are cut to 2048
                // bytes.
                byte[] buff = new byte[2048];
                DatagramPacket datagramPacket = new DatagramPacket(buff, buff.length);
                try {
                    socket.receive(datagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    running = false;
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                    break;
                }
                if (socket == null) {
                    running = false;
                    break;
                }
                String msg;
                if (datagramPacket.getLength() > 0) {
                    // The whole buffer is decoded, and trim strips the trailing zero bytes. For
                    // example, a 20-byte reply leaves 2028 zero chars that trim removes.
                    msg = new String(datagramPacket.getData()).trim();
                    Dbug.e(TAG, "rcv Broadcast data=" + msg);
                } else {
                    continue;
                }
                if (TextUtils.isEmpty(msg)) continue;
                if (msg.startsWith("MSSDP_NOTIFY")) {
                    if (datagramPacket.getAddress() != null) {
                        String remoteIP = datagramPacket.getAddress().getHostAddress();
                        // Limit 2 keeps everything after the first space together: "MSSDP_NOTIFY a
                        // b" gives "a b", while "MSSDP_NOTIFY" alone gives null and is skipped.
                        String[] parts = msg.split(" ", 2);
                        String deviceContent = parts.length > 1 ? parts[1] : null;
                        if (!TextUtils.isEmpty(deviceContent)) {
                            Dbug.w(TAG, "discover: remoteIP=" + remoteIP + " \ndeviceContent : " + deviceContent);
                            if (listener != null) {
                                listener.onSuccess(remoteIP, deviceContent);
                            }
                        }
                    } else {
                        Dbug.e(TAG, "mRcvDatagramPacket.getAddress() is null!");
                    }
                }
            }
            Dbug.i(TAG, "ReceiverThread stop...");
        }
    }

    /**
     * onSuccess runs on the receiver thread. onFailure runs on the receiver thread or the caller
     * of discover, depending on where the error arose.
     */
    public interface OnDiscoverListener {
        void onSuccess(String remoteIP, String deviceContent);

        void onFailure(String errorMsg);
    }
}
