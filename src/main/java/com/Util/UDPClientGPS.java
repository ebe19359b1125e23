/*
 * Runs a single shared UDP client that sends frames to a device every interval on one thread and
 * reads datagrams from it on another. Callers start it through startGpsUdp, which binds the
 * socket, resolves the target and starts the sender, then the receiver, all off the calling
 * thread. The sender sends one of three things on each pass: a queued command buffer set by the
 * command methods, an update packet allowed by setOne, or the frame built by ProtocolBase. Both
 * threads share mSocket and the flags, and results and errors reach listeners on the main thread.
 * closeGpsUdp stops both threads, closes the socket and drops the instance, so the next
 * getInstance builds a fresh one.
 */
package com.Util;

import android.os.Handler;
import android.os.Looper;

import com.Util.net.DeviceAddress;
import com.Util.protocol.ProtocolBase;
import com.fh.util.BufChangeHex;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfQZ;
import com.task.IGpsListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;

/**
 * UDP连接的APP客户端,用于向建图板发送控制命令.
 */
public class UDPClientGPS {

    /**
     * 用于输出调试和日志
     */
    private static final String TAG = UDPClientGPS.class.getSimpleName();

    /**
     * Default port, used both as the local bind port and as the destination port of every sent
     * packet.
     */
    private static final int DEBUG_PORT = 3456;
    private int mPort = DEBUG_PORT;

    /**
     * Target host, passed through DeviceAddress.resolve and resolved again each time the send
     * thread is started.
     */
    private String mDeviceIP = "192.168.80.1";

    /**
     * Error codes passed to IGpsListener.onError; code2Msg turns them into the message text.
     */
    public static final int ERROR_UDP_UNINIT = 1;
    public static final int ERROR_NETWORK_EXCEPTION = 2;
    public static final int ERROR_DATA_EXCEPTION = 3;

    /**
     * Reset to null by closeGpsUdp, so later getInstance calls create a new client with default
     * port and address.
     */
    private static UDPClientGPS udpClientGPS;
    private InetAddress mInetAddress;
    /**
     * Volatile because the send and receive threads read it while another thread may close and
     * null it; both threads copy it to a local before use.
     */
    private volatile DatagramSocket mSocket;
    private SendThread mSendThread;
    private ReceiveThread mReceiveThread;
    /**
     * Created on first registration and set back to null by closeGpsUdp and releaseListener;
     * notifications iterate over a clone, so a listener can unregister during its own callback.
     */
    private HashSet<IGpsListener> iGpsListeners;
    /**
     * Bound to the main looper so every listener callback runs on the UI thread.
     */
    private Handler mHandler;

    /**
     * Read by SendThread on every pass: onPause skips sending, onUpdate switches to update
     * packets, and oneProcess allows exactly one update packet.
     */
    private boolean onUpdate = false; //是否正在升级,true为正在升级
    private boolean oneProcess = false; // 一次处理,用于串口升级等操作时一包一包发送
    private boolean onPause = false;

    private UDPClientGPS() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static UDPClientGPS getInstance() {
        if (udpClientGPS == null)
            synchronized (UDPClientGPS.class) {
                if (udpClientGPS == null)
                    udpClientGPS = new UDPClientGPS();
            }
        return udpClientGPS;
    }

    /**
     * Socket creation and the host lookup run on a new thread because they may block; the current
     * mDeviceIP and mPort are kept.
     */
    public void startGpsUdp(final int intervalMs) {
        new Thread(new Runnable() {
            public void run() {
                createUDPClient();
                startSendThread(mDeviceIP, 1, intervalMs);
                startRecvThread();
            }
        }).start();
    }

    /**
     * A null or empty ip leaves both the previous address and port unchanged; otherwise the port
     * is picked from the address.
     */
    public void startGpsUdp(final int intervalMs, String ip) {
        if (ip != null && !ip.isEmpty()) {
            mDeviceIP = ip;
            if (ip.equals("192.168.28.1")) {
                mPort = 7080; // 建图背夹到手机的端口
            } else {
                mPort = DEBUG_PORT;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                createUDPClient();
                startSendThread(mDeviceIP, 1, intervalMs);
                startRecvThread();
            }
        }).start();
    }

    /**
     * The port is always replaced, even when ip is empty. A socket that already exists keeps its
     * bound port, and only the destination port changes.
     */
    public void startGpsUdp(final int intervalMs, String ip, int port) {
        if (ip != null && !ip.isEmpty()) {
            mDeviceIP = ip;
        }
        mPort = port;
        new Thread(new Runnable() {
            public void run() {
                createUDPClient();
                startSendThread(mDeviceIP, 1, intervalMs);
                startRecvThread();
            }
        }).start();
    }

    /**
     * Only the socket is closed; both threads keep running. The receiver reports ERROR_UDP_UNINIT
     * every 500 ms and the sender skips sends until a new socket is created.
     */
    public void disconnectGpsUdp() {
        closeUDPClient();
    }

    /**
     * The stop flags are cleared before the socket is closed, so a receive blocked on the socket
     * ends with an exception and the loop then exits on its flag.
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
     * Returns false for a null listener or one already present; the set is created even when the
     * listener is null.
     */
    public boolean registerGpsUdpListener(IGpsListener listener) {
        if (iGpsListeners == null) {
            iGpsListeners = new HashSet<>();
        }
        return listener != null && iGpsListeners.add(listener);
    }

    public boolean unregisterGpsUdpListener(IGpsListener listener) {
        if (listener != null && iGpsListeners != null) {
            boolean result = iGpsListeners.remove(listener);
            if (result) {
                return true;
            }
        }
        return false;
    }

    public void releaseListener() {
        if (iGpsListeners != null) {
            iGpsListeners.clear();
            iGpsListeners = null;
        }
    }

    public boolean getSocketState() {
        return mSocket != null && !mSocket.isClosed();
    }

    /**
     * Reflects only the send thread's flag, which becomes true once its run method starts, not
     * when start returns.
     */
    public boolean getThreadState() {
        return mSendThread != null && mSendThread.isThreadAlive;
    }

    /* start function */

    /**
     * 创建UDP套接字Socket连接到建图板
     */
    private void createUDPClient() {
        // Does nothing if a socket exists, so a later call with a new port keeps the old binding.
        if (mSocket == null)
            try {
                // Created unbound so the reuse option can be set before bind.
                mSocket = new DatagramSocket(null);
                // The 5000 ms timeout makes receive return periodically, so the receive loop can
                // notice its stop flag.
                mSocket.setSoTimeout(5000);
                Dbug.i(TAG, "createUDPClient");

                // The socket binds the wildcard address on mPort, the same port that outgoing
                // packets are addressed to; with the device on this machine (the device address
                // setting) the device holds that port on its own address, so it is shared.
                mSocket.setReuseAddress(true);
                InetSocketAddress socketAddress = new InetSocketAddress(mPort);
                mSocket.bind(socketAddress);
            } catch (IOException e) {
                e.printStackTrace();
                String errorMsg = e.getMessage();
                // On a bind failure whose message says "already bound" the socket is kept. Any
                // other failure closes it and leaves mSocket null, which the receiver reports as
                // ERROR_UDP_UNINIT.
                if (!errorMsg.contains("already bound")) {
                    if (mSocket != null)
                        mSocket.close();
                    mSocket = null;
                }
            }
    }

    /**
     * 关闭UDP套接字Socket连接。
     */
    private synchronized void closeUDPClient() {
        // Synchronized on the instance, the same monitor used by setData and the command methods.
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                mSocket.disconnect();
                if (mSocket != null)
                    mSocket.close();
            }
            mSocket = null;
        }
    }

    /**
     * 启动接收线程
     */
    private void startRecvThread() {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        } else if (!mReceiveThread.getAlive() && !mReceiveThread.isAlive()) {
            // A finished thread cannot be started again, so a new one takes its place.
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        }
    }

    /**
     * 终止接收线程
     */
    private void stopRecvThread() {
        // Only clears the flag; the loop ends after the current receive returns, which can take up
        // to the 5000 ms timeout unless the socket is closed.
        if (mReceiveThread != null && mReceiveThread.isThreadAlive) {
            mReceiveThread.stopThread();
        }
    }

    /**
     * 启动发送线程
     *
     * @param ip         目标IP地址
     * @param datalength 数据长度
     * @param interval   发送消息间隔
     */
    private void startSendThread(String ip, int datalength, int interval) {
        // If the lookup fails, mInetAddress is null and both packet builders return null, so
        // nothing is sent until a later start resolves the host.
        try {
            mInetAddress = InetAddress.getByName(DeviceAddress.resolve(ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            mInetAddress = null;
        }
        if (mSendThread == null) {
            mSendThread = new SendThread(interval);
            mSendThread.start();
        } else {
            // A Thread can be started only once, so a finished one is replaced by a new thread.
            if (!mSendThread.getAlive() && !mSendThread.isAlive()) {
                mSendThread = new SendThread(interval);
                mSendThread.start();
            }
            // An already running sender also takes the new interval, which applies after its
            // current sleep.
            mSendThread.setInterval(interval);
        }

        // Clears onPause, so starting the sender also ends a pause set earlier by pause().
        if (udpClientGPS == null) {
            return;
        }
        udpClientGPS.resume();
    }

    /**
     * 终止发送线程
     */
    private void stopSendThread() {
        if (mSendThread != null && mSendThread.isThreadAlive) {
            mSendThread.stopThread();
        }
    }

    /**
     * Restarts the sender with the given target and interval, then posts a pass over a copy of the
     * listeners to the main thread.
     */
    private void notifyGpsStart(final String ip, final int dataLength, final int interval) {
        startSendThread(ip, dataLength, interval);

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        for (IGpsListener listener : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                        }
                    }
                }
            });
        }

    }

    /**
     * UDP连接到设备异常事件通知，回调是在主线程。
     *
     * @param errorType 错误类型
     * @param message   错误消息
     */
    private void notifyGpsErrorEvent(final int errorType, final String message) {
        // Posted to the main thread; a null message delivers nothing, and listeners registered
        // after the post still see it because the set is read when the runnable runs.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        if (message != null) {
                            for (IGpsListener listener : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                                listener.onError(errorType, message);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * UDP连接到设备状态通信，回调是在主线程。
     */
    public void notifyGpsResult(final byte[] buf) {
        // Every listener receives the same array instance, posted to the main thread.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (iGpsListeners != null) {
                        for (IGpsListener listener : (HashSet<IGpsListener>) iGpsListeners.clone()) {
                            listener.onGpsResult(buf);
                        }
                    }
                }
            });
        }
    }

    /* end function */

    /**
     * 发送线程
     */
    private class SendThread extends Thread {

        /**
         * Set true only when run begins and cleared by stopThread or an interrupt.
         */
        private volatile boolean isThreadAlive = false;
        private int interval;

        SendThread(int intervalMs) {
            interval = intervalMs;
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        public synchronized void stopThread() {
            isThreadAlive = false;
        }

        public boolean getAlive() {
            return isThreadAlive;
        }

        @Override
        public void run() {
            // While paused the loop wakes every 500 ms and sends nothing; an interrupt ends the
            // thread.
            isThreadAlive = true;
            while (isThreadAlive) {
                // 暂停时不发送数据
                if (onPause) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isThreadAlive = false;
                    }
                    continue;
                }

                DatagramPacket datagramPacket = null;
                // Queued commands go first, even in update mode. The build and the flag reset
                // share the instance lock with the command setters, so a command set meanwhile
                // waits and then raises the flag again instead of being lost.
                if (sendRtsCmd) {
                    synchronized (UDPClientGPS.this) {
                        datagramPacket = createUpdatePacket();
                        sendRtsCmd = false;
                    }
                } else if (onUpdate) {
                    try {
                        // In update mode a packet goes out only after setOne(true), one per call;
                        // otherwise the loop sleeps one interval and skips the send and the
                        // trailing sleep.
                        if (oneProcess) {
                            datagramPacket = createUpdatePacket();
                            oneProcess = false;
                        } else {
                            sleep(interval);
                            continue;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Any exception here leaves datagramPacket null, so that pass sends
                        // nothing.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    datagramPacket = createPacket();
                }
                // Local copy so a concurrent close cannot null the field between the check and
                // send.
                DatagramSocket socket = mSocket;
                if (datagramPacket != null && socket != null) {
                    try {
                        socket.send(datagramPacket);
                        String str = BufChangeHex.toHex(datagramPacket.getData());
                        Dbug.i(TAG, "发送数据:" + str);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                    }
                }

                try {
                    // Each pass ends with one interval of sleep; with an interval of 100, a normal
                    // frame goes out about ten times per second, minus the time the send itself
                    // takes.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isThreadAlive = false;
                }
            }
        }

        /**
         * 创建正常的数据包(即不是升级时的包)
         */
        private DatagramPacket createPacket() {
            // Returns null, and nothing is sent, when the host is unresolved, no protocol instance
            // exists, or packaging yields null.
            if (mInetAddress == null)
                return null;

            ProtocolBase protocolBase = ProtocolBase.getInstance();
            if (protocolBase == null)
                return null;
            // Overwrites rockerBuf on every normal pass, so a value from setRockerData lasts only
            // until the next one.
            rockerBuf = protocolBase.packaging();
            if (rockerBuf == null)
                return null;

            return new DatagramPacket(rockerBuf, rockerBuf.length, mInetAddress, mPort);
        }

        /**
         * 创建升级时的数据包
         */
        private DatagramPacket createUpdatePacket() throws ArrayIndexOutOfBoundsException {
            // A null buffer means no command is queued, or one was cleared by setUpdate.
            if (updateBuf == null)
                return null;
            if (mInetAddress == null)
                return null;

            int bufLength = updateBuf.length;
            // The packet gets its own copy, so later changes to the caller's array do not alter
            // it.
            byte buf[] = new byte[bufLength];
            System.arraycopy(updateBuf, 0, buf, 0, updateBuf.length);
            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length,
                    mInetAddress, mPort); // 升级等命令直接把数据包打包
            return datagramPacket;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }

    /**
     * 接收线程
     */
    private class ReceiveThread extends Thread {
        private volatile boolean isThreadAlive = false;

        ReceiveThread() {
        }

        @Override
        public synchronized void start() {
            super.start();
        }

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
                // Without a socket, the receiver posts ERROR_UDP_UNINIT to listeners every 500 ms
                // until one is created.
                if (mSocket == null) {
                    notifyGpsErrorEvent(ERROR_UDP_UNINIT, code2Msg(ERROR_UDP_UNINIT));
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isThreadAlive = false;
                    }
                } else {
                    try {
                        // A fresh zero-filled 64-byte buffer each pass; longer datagrams are cut
                        // to 64 bytes by DatagramSocket.
                        byte[] buf = new byte[64];
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        try {
                            DatagramSocket socket = mSocket;
                            if (socket != null) {
                                // When the socket is closed, receive is skipped; the packet then
                                // has no address, and nothing is delivered.
                                if (!socket.isClosed())
                                    socket.receive(pack);
                            }
                        } catch (SocketException e) {
                        } catch (SocketTimeoutException e1) {
                            // On the 5000 ms timeout the loop waits 100 ms and retries, skipping
                            // the 10 ms pause.
                            e1.printStackTrace();
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                            }
                            continue;
                        }
                        if (pack.getAddress() != null) {
                            byte[] data = pack.getData();
                            if (data.length >= pack.getLength()) {
                                // Packets shorter than 10 bytes are padded: a 4-byte datagram
                                // yields a 14-byte array with 10 zero bytes after the data, while
                                // a 20-byte one is copied as 20 bytes.
                                int packetLength = pack.getLength() < 10 ? pack.getLength() + 10 : pack.getLength();
                                byte[] newData = new byte[packetLength];
                                System.arraycopy(data, 0, newData, 0, packetLength);
                                // Each datagram gets a new array, so listeners never share a
                                // buffer with the next receive.
                                notifyGpsResult(newData);
                                Dbug.i("遥控信号", BufChangeHex.toHex(newData));
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyGpsErrorEvent(ERROR_NETWORK_EXCEPTION, e.getMessage());
                    }

                    try {
                        // A 10 ms gap between receives.
                        sleep(10);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isThreadAlive = false;
                    }
                }
            }

            isThreadAlive = false;
        }
    }

    /**
     * Unknown codes give an empty string.
     */
    private String code2Msg(int errorCode) {
        String msg = "";
        switch (errorCode) {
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

    /**
     * Holds the next command or update packet, read by createUpdatePacket; rockerBuf holds the
     * last normal frame.
     */
    private byte[] updateBuf = null;
    private byte[] rockerBuf = null;

    /**
     * 设置升级数据
     *
     * @param buf 转换后的二进制数据
     */
    public void setData(byte[] buf) {
        // Does not raise sendRtsCmd, so this data goes out only in update mode after setOne(true),
        // or with the next queued command.
        synchronized (this) {
            updateBuf = buf;
        }
    }

    /**
     * 设置摇杆数据
     *
     * @param buf 二进制摇杆数据
     */
    public void setRockerData(byte[] buf) {
        // The lock is taken on the previous array object, not on this instance.
        if (rockerBuf == null) {
            rockerBuf = buf;
        } else {
            synchronized (rockerBuf) {
                rockerBuf = buf;
            }
        }
    }


    /**
     * 遥感信息的发送的暂停和恢复
     */
    public void pause() {
        // Only sending stops; the receiver keeps delivering datagrams.
        onPause = true;
    }

    /**
     * 遥感信息的发送的暂停和恢复
     */
    public void resume() {
        onPause = false;
    }

    /**
     * 设置升级是否在进行中
     *
     * @param update true表示升级，false表示普通发送
     */
    public void setUpdate(boolean update) {
        // Both branches clear the two buffers, so a command already queued is dropped:
        // createUpdatePacket returns null and the flag is still reset.
        onUpdate = update;
        if (!onUpdate) {
            updateBuf = null;
            rockerBuf = null;
        } else {
            updateBuf = null;
            rockerBuf = null;
        }
    }

    /**
     * 一次处理,用于串口升级等操作时一包一包发送
     */
    public void setOne(boolean one) {
        // Consumed by the sender, which sends one update packet and then resets it to false.
        oneProcess = one;
    }

    public void cancle() {
    }

    private byte[] packageRocker() {
        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        byte byte4 = 0;
        byte byte5 = 0;
        byte byte6 = 0;
        byte byte7 = 0;
        byte byte8 = 0;
        byte byte9 = 0;
        byte byte10 = 0;

        // A 10-byte array built from ten local bytes, each set to zero.
        byte[] buffer = new byte[10];

        buffer[0] = byte1;
        buffer[1] = byte2;
        buffer[2] = byte3;
        buffer[3] = byte4;
        buffer[4] = byte5;
        buffer[5] = byte6;
        buffer[6] = byte7;
        buffer[7] = byte8;
        buffer[8] = byte9;
        buffer[9] = byte10;

        return buffer;

    }

    /**
     * 创建操作命令的字节流
     *
     * @return 字节流的引用
     */
    private byte[] packageGpsMessage() {
        // An 8-byte array filled from eight local bytes, each set to zero.
        byte[] message = new byte[8];

        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        byte byte4 = 0;
        byte byte5 = 0;
        byte byte6 = 0;
        byte byte7 = 0;
        byte byte8 = 0;

        message[0] = byte1;
        message[1] = byte2;
        message[2] = byte3;
        message[3] = byte4;
        message[4] = byte5;
        message[5] = byte6;
        message[6] = byte7;
        message[7] = byte8;

        return message;
    }

    public void setStill(boolean asBoolean) {

    }

    //建图的rts(向设备端请求rts)
    volatile boolean sendRtsCmd = false;

    /**
     * 给背夹发送启动rts命令
     */
    public void openRts() {
        // The command bytes are built outside the lock. The buffer and flag are then set together,
        // so the sender sends them once on its next pass, unless paused.
        byte[] cmd = ProtocolOfQZ.getInstance().openRts();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void closeRts() {
        // Like every command setter, this replaces any command not yet sent: two calls before the
        // sender wakes send only the second.
        byte[] cmd = ProtocolOfQZ.getInstance().closeRts();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void swFrontRts() {
        byte[] cmd = ProtocolOfQZ.getInstance().swFrontRts();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void swRearRts() {
        byte[] cmd = ProtocolOfQZ.getInstance().swRearRts();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void revRts() {
        byte[] cmd = ProtocolOfQZ.getInstance().revRts();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    /**
     * 设置wifi
     *
     * @param name wifi名称
     */
    public void setWifiName(String name) {
        // The name is encoded by ProtocolOfQZ and sent as a one-time command.
        byte[] cmd = ProtocolOfQZ.getInstance().setWifiName(name);
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void setYunData(byte[] recvBuf) {

    }

    public void updateDev(String path) {
        // The path is handed to ProtocolOfQZ, and the resulting bytes go out as one queued packet,
        // not through the update-mode path.
        byte[] cmd = ProtocolOfQZ.getInstance().updateDev(path);
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void requestMessage() {
        // Queued like the other commands; a reply arrives through the receive thread and
        // notifyGpsResult.
        byte[] cmd = ProtocolOfQZ.getInstance().requestMessage();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void restartDevice() {
        // Sent once on the next pass; afterwards the sender returns to normal frames.
        byte[] cmd = ProtocolOfQZ.getInstance().restartDevice();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }

    public void closeDevice() {
        // Queued the same way; neither thread is stopped by this call.
        byte[] cmd = ProtocolOfQZ.getInstance().closeDevice();
        synchronized (this) {
            updateBuf = cmd;
            sendRtsCmd = true;
        }
    }
}
