/*
 * Runs a UDP socket bound to port 3456 with two worker threads. A send thread transmits a byte
 * payload to the device at a fixed interval, and a receive thread reads replies and passes them to
 * registered listeners on the Android main thread. getInstance returns the shared instance, and
 * startGpsUdp creates the socket before it starts the threads. Both threads reread the socket
 * field on each pass, so closing or recreating the socket takes effect without restarting them.
 * setUpdate picks between a repeating payload from setRockerData and a one-shot payload from
 * setData that setOne arms.
 */
package com.task;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

/**
 * A UDP client that sends control data to the device and receives its replies.
 */
public class UDPClientGPS {
    /**
     * Error codes passed as the code argument of onError; code2Msg turns each into its message
     * text.
     */
    public static final int ERROR_UDP_UNINIT = 1;
    public static final int ERROR_NETWORK_EXCEPTION = 2;
    public static final int ERROR_DATA_EXCEPTION = 3;

    private static final String TAG = UDPClientGPS.class.getSimpleName();

    /**
     * Used both as the local port the socket binds to and as the destination port of every sent
     * packet.
     */
    private static final int DEBUG_PORT = 3456;

    /**
     * Created lazily by getInstance and set back to null by closeGpsUdp, after which the next
     * getInstance builds a fresh client.
     */
    private static UDPClientGPS udpClientGPS = null;

    /**
     * Shared by both worker threads, which read it on every pass; null means sends are skipped and
     * the receive loop reports ERROR_UDP_UNINIT.
     */
    private DatagramSocket mSocket;
    /**
     * Destination of every packet; null when the address could not be resolved, and then no packet
     * is built.
     */
    private InetAddress mInetAddress;
    private SendThread mSendThread;
    private ReceiveThread mReceiveThread;

    private String mBroadCastIP;
    /**
     * onUpdate selects the one-shot payload mode, oneProcess arms a single send in that mode, and
     * onPause makes the send loop idle in 500 ms steps.
     */
    private boolean onUpdate = false;
    private boolean oneProcess = false;
    private boolean onPause = false;
    private int mPort = DEBUG_PORT;
    /**
     * Default device address, replaced only by the two-argument startGpsUdp.
     */
    private String mDeviceIP = "192.168.80.1";

    /**
     * Payload for the one-shot mode; starts as 8 zero bytes.
     */
    private byte[] updateBuf = packageGpsMessage();
    /**
     * Repeating payload; while null, the send loop in normal mode transmits nothing.
     */
    private byte[] rockerBuf = null;

    /**
     * Bound to the main looper so every listener callback runs on the main thread, whichever
     * worker raised it.
     */
    private Handler mHandler;

    /**
     * Created on first registration; being a set, registering the same listener twice keeps one
     * entry.
     */
    private HashSet<IGpsListener> iGpsListeners;

    private UDPClientGPS() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static UDPClientGPS getInstance() {
        if (udpClientGPS == null) {
            udpClientGPS = new UDPClientGPS();
        }
        return udpClientGPS;
    }

    /**
     * The socket is created before the threads start; if binding fails the field stays null and
     * the receive thread reports ERROR_UDP_UNINIT every 500 ms. Packets go to mDeviceIP every
     * ack_interval milliseconds.
     */
    public void startGpsUdp(int ack_interval) {
        createUDPClient();
        startSendThread(mDeviceIP, 1, ack_interval);
        startRecvThread();
    }

    /**
     * @param ack_interval 设置数据发送频率
     * @param device_ip    device address; the current one is kept when null or empty
     */
    public void startGpsUdp(int ack_interval, String device_ip) {
        if (device_ip != null && !device_ip.isEmpty()) {
            mDeviceIP = device_ip;
        }
        createUDPClient();
        startSendThread(mDeviceIP, 1, ack_interval);
        startRecvThread();
    }

    /**
     * Only the socket is closed: both threads keep looping, sends are skipped, and the receive
     * thread reports ERROR_UDP_UNINIT every 500 ms until startGpsUdp creates a new socket, which
     * the running threads then pick up.
     */
    public void disconnectGpsUdp() {
        closeUDPClient();
    }

    /**
     * The threads only have their flags cleared; a receive blocked on the socket wakes when it is
     * closed below, and each loop exits at its next check.
     */
    public void closeGpsUdp() {
        stopSendThread();
        stopRecvThread();
        closeUDPClient();
        if (iGpsListeners != null) {
            iGpsListeners.clear();
            iGpsListeners = null;
        }
        udpClientGPS = null;
    }

    /**
     * Returns false for null or for a listener already registered.
     */
    public boolean registerGpsUdpListener(IGpsListener iGpsListener) {
        if (iGpsListeners == null) {
            iGpsListeners = new HashSet<IGpsListener>();
        }
        if (iGpsListener != null && iGpsListeners.add(iGpsListener)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for null, for a listener not in the set, or when none were ever registered.
     */
    public boolean unregisterGpsUdpListener(IGpsListener iGpsListener) {
        if (iGpsListener != null && iGpsListeners != null && iGpsListeners.remove(iGpsListener)) {
            return true;
        }
        return false;
    }

    public void releaseListener() {
        if (null != iGpsListeners) {
            iGpsListeners.clear();
            iGpsListeners = null;
        }
    }

    /**
     * True while a socket object exists; a socket whose bind failed has already been set to null.
     */
    public boolean getSocketState() {
        return mSocket != null;
    }

    /**
     * Does nothing if a socket exists. The socket is made unbound so broadcast and address reuse
     * are set before binding to mPort on all local addresses; the 5 second timeout bounds each
     * receive. On failure the socket is closed and the field left null.
     */
    private void createUDPClient() {
        if (mSocket == null) {
            try {
                mSocket = new DatagramSocket(null);
                mSocket.setBroadcast(true);
                mSocket.setReuseAddress(true);
                mSocket.setSoTimeout(5 * 1000);
                Dbug.i(TAG, "createUDPClient");
                InetSocketAddress address = new InetSocketAddress(mPort);
                mSocket.bind(address);
            } catch (IOException e) {
                e.printStackTrace();
                if (mSocket != null) {
                    mSocket.close();
                }
                mSocket = null;
            }
        }
    }

    private void closeUDPClient() {
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                mSocket.close();
            }
            mSocket = null;
        }
    }

    /**
     * A new thread replaces the old one only when the old one has ended both by its flag and by
     * thread state; a running one is left as is.
     */
    private void startRecvThread() {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread(mSocket);
            mReceiveThread.start();
        } else {
            if (!mReceiveThread.isThreadAlive && !mReceiveThread.isAlive() && !mReceiveThread.getAlive()) {
                try {
                    mReceiveThread = new ReceiveThread(mSocket);
                    mReceiveThread.start();
                } catch (IllegalThreadStateException e) {
                    // thread is started, do nothing
                }
            }
        }
    }

    /**
     * Only clears the flag; the thread exits once its current receive returns, which the socket
     * timeout bounds at about 5 seconds.
     */
    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive) {
                mReceiveThread.stopThread();
            }
        }
    }

    private class ReceiveThread extends Thread {
        /**
         * Set true only when run begins, so right after start it can still read false.
         */
        private volatile boolean isThreadAlive = false;

        /**
         * The argument is not stored; the thread works on the outer mSocket.
         */
        ReceiveThread(DatagramSocket socket) {

        }

        /**
         * Replaces the outer socket, which the send thread shares.
         */
        public void setSocket(DatagramSocket socket) {
            mSocket = socket;
            Dbug.i(TAG, "ReceiveThread setSocket");
        }

        /**
         * Acts on the outer shared socket, so it ends sending as well.
         */
        public void close() {
            if (!mSocket.isClosed()) {
                mSocket.disconnect();
                mSocket.close();
            }
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * Ends the loop at its next check rather than interrupting it.
         */
        private synchronized void stopThread() {
            isThreadAlive = false;
        }

        public boolean getAlive() {
            return isThreadAlive;
        }

        @Override
        public void run() {
            isThreadAlive = true;
            Dbug.i(TAG, "ReceiveThread run..." + isThreadAlive);
            while (isThreadAlive) {
                // Read once per pass so a concurrent close that nulls the field cannot change the
                // socket within the pass.
                DatagramSocket socket = mSocket;
                if (socket == null) {
                    notifyGpsErrorEvent(ERROR_UDP_UNINIT, code2Msg(ERROR_UDP_UNINIT));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // A receive that waits past the 5 second timeout throws SocketTimeoutException, an
                // IOException, so each silent interval reaches listeners as
                // ERROR_NETWORK_EXCEPTION.
                try {
                    // A fresh zeroed buffer on every pass, so bytes beyond the received length are
                    // always zero.
                    byte[] msg_receive_buffer = new byte[64];
                    DatagramPacket packet = new DatagramPacket(msg_receive_buffer, msg_receive_buffer.length);
                    // A closed socket throws SocketException, which is ignored; the packet then
                    // has no address and nothing is delivered for that pass.
                    try {
                        if (!socket.isClosed()) {
                            socket.receive(packet);
                        }
                    } catch (SocketException e) {
                    }
                    if (packet.getAddress() != null) {
                        String address = packet.getAddress().getHostAddress();

                        if (packet.getData() != null && packet.getData().length > 0) {
                            String show = new String(packet.getData());
                            byte[] receiver = packet.getData();

                            // Always true here, since a received length cannot exceed the buffer.
                            if (receiver.length >= packet.getLength()) {
                                int dataLen = packet.getLength();
                                // short packets are passed on with 10 extra bytes of the buffer
                                if (dataLen < 10) {
                                    // Example: a 4-byte reply becomes a 14-byte array whose last
                                    // 10 bytes are zero; at most 9 + 10 = 19 bytes are copied,
                                    // within the 64-byte buffer.
                                    dataLen += 10;
                                }
                                byte[] data = new byte[dataLen];
                                System.arraycopy(receiver, 0, data, 0, dataLen);
                                notifyGpsResult(data);

                                Dbug.i("遥控信号", BufChangeHex.toHex(data));
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isThreadAlive = false;
        }

        private int string2Int(String s) {
            int i = 0;
            if (s != null && s.length() > 0) {
                try {
                    i = Integer.valueOf(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return i;
        }
    }

    /**
     * Records the given address and starts or retunes the send thread to target it with the given
     * mode and interval.
     */
    private void notifyGpsStart(final String broadIp, int mode, int ack) {
        this.mBroadCastIP = broadIp;
        startSendThread(this.mBroadCastIP, mode, ack);

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        Set<IGpsListener> iPromptListeners = (Set<IGpsListener>) iGpsListeners.clone();
                        for (IGpsListener iPromptListener : iPromptListeners) {
                        }
                    }
                }
            });
        }
    }

    /**
     * May be called from a worker thread; the array reaches every listener in a task posted to the
     * main thread.
     */
    public void notifyGpsResult(final byte[] receiver) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        // Iterating a clone lets a callback register or unregister listeners
                        // without a ConcurrentModificationException.
                        Set<IGpsListener> iPromptListeners = (Set<IGpsListener>) iGpsListeners.clone();
                        for (IGpsListener iPromptListener : iPromptListeners) {
                            iPromptListener.onGpsResult(receiver);
                        }
                    }
                }
            });
        }
    }


    /**
     * Same main-thread delivery as notifyGpsResult, passing the code with its message.
     */
    private void notifyGpsErrorEvent(final int code, final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        Set<IGpsListener> iPromptListeners = (Set<IGpsListener>) iGpsListeners.clone();
                        for (IGpsListener iPromptListener : iPromptListeners) {
                            iPromptListener.onError(code, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * An existing running thread keeps its constructor values except the interval, which is
     * updated; the destination follows mInetAddress in both cases. Resolution failure leaves
     * mInetAddress null, so the thread runs without sending.
     */
    private void startSendThread(String device_ip, int duplexMode, int sampleRate) {
        try {
            mInetAddress = InetAddress.getByName(device_ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mInetAddress = null;
        }
        if (mSendThread == null) {
            mSendThread = new SendThread(mSocket, device_ip, duplexMode, sampleRate);
            mSendThread.start();
            mSendThread.setInterval(sampleRate);
        } else {
            if (!mSendThread.isThreadAlive && !mSendThread.isAlive() && !mSendThread.getAlive()) {
                try {
                    mSendThread = new SendThread(mSocket, device_ip, duplexMode, sampleRate);
                    mSendThread.start();
                } catch (IllegalThreadStateException e) {
                    // thread is started, do nothing
                }
            }
            mSendThread.setInterval(sampleRate);
        }
        // After closeGpsUdp the singleton is null, so a pause stays in effect.
        if (udpClientGPS == null) {
            return;
        }
        udpClientGPS.resume();
    }

    /**
     * Only clears the flag; the loop ends after its current sleep.
     */
    private void stopSendThread() {
        if (mSendThread != null) {
            if (mSendThread.isThreadAlive) {
                mSendThread.stopThread();
            }
        }
    }

    private class SendThread extends Thread {

        private volatile boolean isThreadAlive = false;
        /**
         * Holds the duplexMode argument.
         */
        private int dataLen;
        /**
         * Milliseconds slept after each pass; set by the constructor and by setInterval.
         */
        private int interval = 20;

        SendThread(DatagramSocket socket, String ip, int duplexMode, int sampleRate) {

            dataLen = duplexMode;

            this.interval = sampleRate;

            Dbug.i(TAG, "SendThread ip= " + ip);

        }

        @Override
        public synchronized void start() {
            super.start();
        }

        public void close() {
            if (!mSocket.isClosed()) {
                mSocket.disconnect();
                mSocket.close();
            }
        }

        public synchronized void stopThread() {
            isThreadAlive = false;
        }

        public boolean getAlive() {
            return isThreadAlive;
        }

        public void setSocket(DatagramSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            isThreadAlive = true;
            while (isThreadAlive) {
                // While paused, checks again every 500 ms without sending.
                if (onPause) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                DatagramPacket packet = null;
                // One-shot mode: sleeps until setOne arms a send, then sends updateBuf once.
                // Example: setUpdate(true), setData(buf), setOne(true) sends buf once; later
                // passes only sleep until setOne(true) is called again.
                if (onUpdate) {
                    try {
                        if (oneProcess == false) {
                            Thread.sleep(interval);
                            continue;
                        }
                        packet = createUpdatePacket();
                        // Cleared only after the packet is built, so if building throws, the send
                        // is retried on the next pass.
                        oneProcess = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Normal mode: rockerBuf is sent on every pass.
                    packet = createPacket();
                }

                try {
                    if (packet != null) {
                        DatagramSocket socket = mSocket;
                        // With no socket the packet is dropped and the loop goes on.
                        if (socket == null) {

                        } else {
                            socket.send(packet);
                            Dbug.i(TAG, "发送数据:" + BufChangeHex.toHex(packet.getData()));
                        }
                    }
                } catch (SocketException e) {
                    // socket is closed, do nothing;
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                }
                try {
                    // Sets the send rate: with interval 50, about one packet every 50 ms plus the
                    // time to send.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null when no rocker data is set or no address is resolved; the data is copied so
         * the packet does not share the payload array.
         */
        private DatagramPacket createPacket() {

            DatagramPacket packet = null;
            if (mInetAddress != null) {
                if (rockerBuf != null) {
                    // Locking the current array makes setRockerData wait until this copy finishes.
                    synchronized (rockerBuf) {
                        byte[] data = new byte[rockerBuf.length];

                        // True only if the field was swapped for a longer array between allocation
                        // and copy; that pass then sends nothing.
                        if (data.length < rockerBuf.length) {
                            return null;
                        }

                        System.arraycopy(rockerBuf, 0, data, 0,
                                rockerBuf.length);
                        packet = new DatagramPacket(data, data.length,
                                mInetAddress, mPort);
                    }
                } else {
                    return null;
                }
            }
            return packet;
        }

        /**
         * Copies updateBuf into a packet for mInetAddress and mPort, or returns null while the
         * address is unresolved.
         */
        private DatagramPacket createUpdatePacket()
                throws ArrayIndexOutOfBoundsException {
            DatagramPacket packet = null;
            if (mInetAddress != null) {
                byte[] data = new byte[updateBuf.length];
                System.arraycopy(updateBuf, 0, data, 0, updateBuf.length);
                packet = new DatagramPacket(data, data.length, mInetAddress,
                        mPort);
            }
            return packet;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }

    public void setStill(boolean state) {

    }

    /**
     * Takes effect on the next armed one-shot send, when the array is copied into a packet.
     */
    public void setData(byte[] data) {
        synchronized (this) {
            updateBuf = data;
        }
    }

    /**
     * Setting null stops normal-mode sending until new data is set.
     */
    public void setRockerData(byte[] data) {

        // nothing to lock on before the first buffer is set
        if (rockerBuf == null) {
            rockerBuf = data;
            return;
        }
        // Locks the current array, so a send pass copying it finishes first.
        synchronized (rockerBuf) {
            rockerBuf = data;
        }

    }

    /**
     * Affects only the send loop; receiving continues.
     */
    public void pause() {
        onPause = true;
    }

    public void resume() {
        onPause = false;
    }


    /**
     * In either mode both payloads are reset to zero-filled defaults of 8 and 10 bytes, so data
     * set before a mode change is discarded and normal mode begins sending 10 zero bytes.
     */
    public void setUpdate(boolean onUpdate) {
        this.onUpdate = onUpdate;

        if (onUpdate == false) {
            updateBuf = packageGpsMessage();
            rockerBuf = packageRocker();
        } else {
            updateBuf = packageGpsMessage();
            rockerBuf = packageRocker();
        }
    }

    /**
     * Arms one send in the one-shot mode; the send loop clears it after building the packet.
     */
    public void setOne(boolean one) {
        this.oneProcess = one;
    }

    public void cancle() {
    }

    /**
     * Static, so one baseline is shared by every caller of getNetSpeed.
     */
    private static long lastTotalRxBytes = 0;
    private static long lastTimeStamp = 0;

    /**
     * Returns 0 when per-app counters are unsupported; otherwise device-wide received bytes minus
     * mobile received bytes, that is, traffic on non-mobile interfaces.
     */
    private static long getTotalRxBytes(Context context) {
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
                : Math.abs(TrafficStats.getTotalRxBytes() - TrafficStats
                .getMobileRxBytes());
    }

    /**
     * Bytes since the previous call times 1000 over milliseconds since it: 50,000 bytes over 500
     * ms gives 100,000 bytes per second, formatted with a unit and "/s". Each call becomes the
     * baseline for the next.
     */
    public static String getNetSpeed(Context context) {
        long nowTotalRxBytes = getTotalRxBytes(context);
        long nowTimeStamp = System.currentTimeMillis();
        long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));
        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;
        return Formatter.formatFileSize(context, speed) + "/s";// 转换B/KB/MB

    }

    /**
     * Default one-shot payload: 8 zero bytes.
     */
    private byte[] packageGpsMessage() {
        byte[] ctrlBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        return ctrlBuf;
    }
    
    public void setYunData(byte[] data)
    {
    }

    /**
     * Default repeating payload: 10 zero bytes.
     */
    private byte[] packageRocker()
    {
        byte[] ctrlBuf = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return ctrlBuf;
    }
    
    /**
     * Unknown codes give an empty string.
     */
    private String code2Msg(int code) {
        String msg = "";
        switch (code) {
            case ERROR_UDP_UNINIT:
                msg = "udp socket init failed.";
                break;
            case ERROR_NETWORK_EXCEPTION:
                msg = "network error.";
                break;
            case ERROR_DATA_EXCEPTION:
                msg = "receive data is error.";
                break;
        }
        return msg;
    }
}
