/*
 * Singleton client that exchanges fixed-header text frames with a device over UDP. createClient
 * submits a ConnectTask to a thread pool; the task binds a DatagramSocket, stores it and the
 * remote address in static fields, starts one send thread and one receive thread, and reports
 * success. sendCommand wraps id, command and parameters in a DataForm queued on SendThread, which
 * formats a "CTP:" header and sends through sendUdp with up to three attempts. ReceiveThread hands
 * each datagram to parseReceived, which joins frames split across datagrams, posts some to
 * EventBus and gives the rest to listeners. Every listener callback is posted to the main thread.
 */
package com.jieli.lib.stream.udp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.lib.stream.beans.CmdInfo;
import com.jieli.lib.stream.beans.DataForm;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.ICommandApi;
import com.fh.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class UdpClientImpl implements ICommandApi, ICommon {
    private static final String TAG = UdpClientImpl.class.getSimpleName();
    /**
     * Counts consecutive failed sends across calls; reset to 0 on a successful send or after the
     * third failure.
     */
    private static int retryCount = 0;
    /**
     * Holds the unparsed tail of a frame cut off at the end of a datagram, which is prepended to
     * the next one; guarded by the class lock of parseReceived.
     */
    private static byte[] pendingBytes = null;
    private static String remoteIp;
    private static int remotePort;
    private static DatagramSocket socket;
    private static Handler mainHandler;
    private static UdpClientImpl instance = null;
    /**
     * Created on the first registration and kept across closeClient, so listeners survive a new
     * instance; the set ignores duplicates.
     */
    private static Set<UdpDeviceListener> listeners;
    private ExecutorService executor;
    private SendThread sendThread;
    private ReceiveThread receiveThread;

    static void notifyErrorCode(int errCode){
        dispatchError(errCode);
    }
    static void handleReceived(byte[] rcvBytes){
        parseReceived(rcvBytes);
    }
    private UdpClientImpl() {
        // Gives every listener callback the main thread, whichever worker raised it.
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newFixedThreadPool(3);
    }

    public static UdpClientImpl getInstance(){
        if(instance == null){
            synchronized (UdpClientImpl.class){
                if(instance == null){
                    instance = new UdpClientImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void createClient(String ip, int port) {
        // Old worker threads are stopped before the old socket is closed, so the new ConnectTask
        // starts fresh ones instead of reusing them.
        stopSendThread();
        stopReceiveThread();
        if(socket != null){
            Dbug.w(TAG, "Socket Client is already exist.");
            // The socket is closed here, before the connect task is submitted to the pool.
            closeSocketTask.run();
        }
        Dbug.i(TAG, "prepare Socket Client .");
        // The socket appears only once the task runs. Commands queued earlier reach sendUdp while
        // socket is still null and are not sent.
        submitTask(new ConnectTask(ip, port));
    }

    @Override
    public void closeClient() {
        // Closing the socket first makes a blocked receive throw; ReceiveThread then sleeps one
        // second, sees its flag cleared and exits.
        closeSocketTask.run();
        stopSendThread();
        stopReceiveThread();
        // The next getInstance builds a new object with a new main handler and pool; static state
        // such as listeners and pendingBytes carries over.
        instance = null;
        mainHandler.removeCallbacksAndMessages(null);
        if(executor != null){
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void sendCommand(String id, String cmd, String... params) {
        String cmdParams = null;
        if(params != null && params.length > 0){
            StringBuilder builder = new StringBuilder();
            for (String param : params) {
                builder.append(param).append(' ');
            }
            cmdParams = builder.toString().trim();
        }

        DataForm form = new DataForm();
        form.setId(id);
        form.setCmd(cmd);
        form.setParams(cmdParams);
        enqueueForm(form);
    }

    public void requestStatus(String id, String cmd) {
        // The single space trims to an empty string, so the frame is sent with parameter length
        // 0000 and no parameter text.
        sendCommand(id, cmd, " ");
    }

    /**
     * Returns false for null or for a listener already registered.
     */
    public  boolean registerUdpDeviceListener(UdpDeviceListener listener){
        if(listeners == null){
            listeners = new HashSet<>();
        }
        return listener != null && listeners.add(listener);
    }

    public boolean unregisterUdpDeviceListener(UdpDeviceListener listener){
        return listeners != null && listener != null && listeners.remove(listener);
    }

    /**
     * Shares the instance lock with enqueueForm, so the two never create two send threads.
     */
    private synchronized void startSendThread() {
        if (sendThread == null) {
            sendThread = new SendThread();
            sendThread.running = true;
            sendThread.start();
        }
    }

    /**
     * stopSending clears the queue, so any commands not yet sent are dropped.
     */
    private void stopSendThread(){
        if (sendThread != null) {
            if (sendThread.running) {
                sendThread.stopSending();
            }
            sendThread = null;
        }
    }

    private void startReceiveThread(){
        if (receiveThread == null) {
            receiveThread = new ReceiveThread();
            receiveThread.start();
        }
    }

    private void stopReceiveThread(){
        if (receiveThread != null) {
            receiveThread.stopReceiving();
            receiveThread = null;
        }
    }

    /**
     * Run directly on the caller's thread rather than on the pool. The finally block nulls socket
     * even when close throws.
     */
    private Runnable closeSocketTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (socket != null)
                    socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
    };

    /**
     * executor is null only after closeClient on this object; a later createClient on it builds a
     * new pool.
     */
    private void submitTask(Runnable task){
        if(executor == null){
            executor = Executors.newFixedThreadPool(3);
        }
        if(executor != null && !executor.isShutdown() && task != null){
            executor.submit(task);
        }
    }

    // Each frame has a 19-byte header: command number at offset 9, parameter length at offset 14
    private static synchronized void parseReceived(byte[] rcvBytes){
        if(rcvBytes == null || rcvBytes.length <= 0) return;
        byte[] rcv = rcvBytes;
        byte[] tmp;
        // A saved partial frame goes in front of the new bytes, so a header cut at a datagram
        // boundary is read whole.
        if(pendingBytes != null && pendingBytes.length > 0){
            tmp = new byte[pendingBytes.length+rcvBytes.length];
            System.arraycopy(pendingBytes,0,tmp,0, pendingBytes.length);
            System.arraycopy(rcvBytes,0,tmp, pendingBytes.length, rcvBytes.length);
            pendingBytes = null;
            rcv = tmp;
        }
        int len = rcv.length;
        String str = new String(rcv);
        // Fewer than 19 bytes cannot hold a header, so everything is saved and nothing is parsed.
        if(len < 19){
            pendingBytes = rcv;
            Dbug.e(TAG, "data error: "+str.length());
            return;
        }

        Dbug.w(TAG, "==========receive["+str+"]");
        // k advances by 19 per header plus plen, landing on the next header. For 50 bytes with
        // plen 5 then 7, frames start at 0 and 24, and k ends at 50.
        for (int k =0; k < len; k+=19){
            // A trailing piece shorter than a header is saved as pendingBytes.
            if((k + 19) > len){
                len -= k;
                tmp = new byte[len];
                System.arraycopy(rcv,k,tmp,0,len);
                pendingBytes = tmp;
                return;
            }
            StateInfo  mStateinfo = new StateInfo();
            byte[] idb = new byte[4];
            CmdInfo mCmdInfo = new CmdInfo();
            // The command number is four ASCII chars at offset 9. The length at offset 14 is
            // decimal text, so "0005" gives 5; a non-numeric length throws and drops the rest of
            // the buffer.
            System.arraycopy(rcv,k + 9,idb,0,4);
            String cmdId = new String(idb);
            mStateinfo.setCmdNumber(cmdId);
            System.arraycopy(rcv,k + 14,idb,0,4);
            String paramLen = new String(idb);
            int plen = 0;
            try {
                plen = Integer.parseInt(paramLen);
                // A negative length ends the parsing of this buffer. Parameters that run past the
                // buffer are saved with their header for the next datagram.
                if (plen < 0){
                    return;
                }
                if ((k + 19 + plen) > len){
                    tmp = new byte[len - k];
                    System.arraycopy(rcv,k,tmp,0,len - k);
                    pendingBytes = tmp;
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            byte[] param = new byte[plen];
            System.arraycopy(rcv,k + 19,param,0, plen);
            String paramStr = new String(param);
            // Parameters are split on single spaces. The first switch replaces the list with the
            // whole text for some commands and also posts others to EventBus.
            String[] paramList = paramStr.split(" ");
            mStateinfo.setParam(paramList);
            switch (cmdId){
                case "0005":
                case "0006":
                case "0007":
                case "0008":
                case "0040":
                    mStateinfo.setParam(new String[]{new String(param)});
                    break;
                case "0043":
                    EventBus.getDefault().post(mStateinfo);
                    break;
                case "0046":
                    EventBus.getDefault().post(mStateinfo);
                    break;
                case "0058":
                    EventBus.getDefault().post(mStateinfo);
                    break;
                case "0066":
                    EventBus.getDefault().post(mStateinfo);
                    break;
                case "0069":
                    EventBus.getDefault().post(mStateinfo);
                    break;
                case "0072":
                    EventBus.getDefault().post(mStateinfo);
                    break;
            }
            mCmdInfo.setCmdParams(paramList);
            mCmdInfo.setCommand(cmdId);
            mCmdInfo.setCtpId("1");
            // Frames with these command numbers go to no listener; all others, including those
            // posted to EventBus above, reach notifyReceive.
            switch (cmdId){
                case "0017":
                case "0020":
                case "0021":
                case "0022":
                case "0023":
                    break;
                default:
                    notifyReceive(mStateinfo);
                    break;
            }
            if(plen > 0) k = k + plen;
        }

    }

    /**
     * Static synchronized, so it shares the class lock with parseReceived; a send and the parsing
     * of a datagram never run at the same time.
     */
    private static synchronized boolean sendPacket(String cmd, String data){
        return sendUdp(cmd, data);
    }

    /**
     * Creates the send thread lazily, so startSendThread in ConnectTask later finds it non-null
     * and keeps it, along with commands queued earlier.
     */
    private synchronized void enqueueForm(DataForm form){
        if(form == null) return;
        if(sendThread == null){
            sendThread = new SendThread();
            sendThread.running = true;
            sendThread.start();
        }
        if(!sendThread.running){
            sendThread.running = true;
        }
        sendThread.enqueue(form);
    }
    
    /**
     * Resolves remoteIp on every send. On IOException it calls itself again: failures one and two
     * retry, and the third resets retryCount and returns false, giving three attempts at most.
     */
    private static boolean sendUdp(String cmd, String data) {
        if(socket == null) return false;
        if(TextUtils.isEmpty(data)){
            Dbug.e(TAG,"data is null ");
            return false;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(remoteIp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        if(address == null || remotePort <= 0) return false;
        byte[] buffer = data.getBytes();
        DatagramPacket packet;
        try {
            packet = new DatagramPacket(buffer, buffer.length, address, remotePort);
            socket.send(packet);
            retryCount = 0;
            Dbug.w(TAG, "=============UDP send["+data+"]");
        } catch (IOException e) {
            e.printStackTrace();
            if (++retryCount >= 3) {
                retryCount = 0;
                return false;
            }
            return sendUdp(cmd, data);
        }
        return true;
    }
    /**
     * The listener set is read when the posted runnable runs on the main thread, not when the
     * event happens.
     */
    private static void notifyCreateSuccess(){
        if(mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != listeners){
                        for(UdpDeviceListener listener : listeners){
                            listener.onCreateSuccess();
                        }
                    }
                }
            });
    }
    private static void dispatchError(int errCode){
        if(mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != listeners){
                        for(UdpDeviceListener listener : listeners){
                            listener.onError(errCode, UdpClientCode.getDescForCode(errCode));
                        }
                    }
                }
            });
    }
    private static void notifyReceive(final StateInfo info){
        if(mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != listeners){
                        for (UdpDeviceListener listener : listeners){
                            listener.onReceive(info);
                        }
                    }else {
                        Dbug.e(TAG, "OnReceiverListener is null, you MUST implement it.");
                    }
                }
            });
    }

    /**
     * Binds a new local socket to the same port number it will send to, and stores ip and port as
     * the target only after binding succeeds.
     */
    private class ConnectTask implements Runnable{
        private String ip;
        private int port;
        private int elapsedTime ;

        ConnectTask(String ip, int port){
            this.ip = ip;
            this.port = port;
            elapsedTime = 0;
        }

        @Override
        public void run() {
            int errCount = 0;
            do{
                try {
                    // Created unbound so that address reuse can be set before bind, letting a port
                    // from an earlier socket be bound again.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(port));
                } catch (SocketException e) {
                    e.printStackTrace();
                    errCount++;
                    if (socket != null) socket.close();
                    socket = null;
                    // After three failed binds, one second apart, the task reports error code 1
                    // and gives up.
                    if(errCount >= 3){
                        notifyErrorCode(1);
                        Dbug.i(TAG,"UDP ERROR_CONNECTION_EXCEPTION------------");
                        return;
                    }
                }
                if(socket != null){
                    remoteIp = ip;
                    remotePort = port;
                    startSendThread();
                    startReceiveThread();
                    notifyCreateSuccess();
                    Dbug.i(TAG,"Create udp socket success--------------");
                    return;
                }
                Dbug.w(TAG,"mUdpSocketClient is null. connectingTime : " + elapsedTime);
                SystemClock.sleep(1000);
                elapsedTime += 1000;
            }while (elapsedTime < 60 * 1000);
            notifyErrorCode(2);
        }
    }
    /**
     * Polls every second while no socket exists. Five consecutive receive failures report error
     * code 3 and end the thread; any successful receive resets the count.
     */
    private static class ReceiveThread extends Thread{
        private boolean running = false;
        private  int failCount = 0;

        ReceiveThread(){}

        void stopReceiving(){
            running = false;
        }

        @Override
        public void run() {
            running = true;
            byte[] rcvBytes;
            int bufferLen;
            while (running){
                if(socket == null){
                    SystemClock.sleep(1000);
                    continue;
                }
                try {
                    DatagramPacket packet ;
                    // The buffer is sized to the socket's receive buffer, so one read can hold the
                    // largest datagram it will queue.
                    bufferLen = socket.getReceiveBufferSize();
                    byte[]buffer = new byte[bufferLen];
                    packet = new DatagramPacket(buffer,bufferLen);
                    socket.receive(packet);
                    int blen = packet.getLength();
                    if (blen > 0){
                        rcvBytes = new byte[blen];
                        System.arraycopy(buffer,0,rcvBytes,0,blen);
                        handleReceived(rcvBytes);
                    }
                    failCount = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    SystemClock.sleep(1000);
                    if(++failCount >= 5){
                        notifyErrorCode(3);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uses the queue itself as the monitor: run holds it throughout and releases it only inside
     * wait. enqueue adds without the lock and calls notify only while the thread is marked
     * waiting.
     */
    private static class SendThread extends Thread{
        private final LinkedBlockingQueue<DataForm> queue = new LinkedBlockingQueue<>();
        private boolean running = false;
        private volatile boolean waiting = false;

        private void enqueue(DataForm form){
            try {
                queue.put(form);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(waiting){
                synchronized (queue){
                    queue.notify();
                }
            }
        }
        private void stopSending(){
            running = false;
            synchronized (queue){
                queue.notify();
                queue.clear();
            }
        }

        @Override
        public void run() {
            super.run();
            synchronized (queue){
                while (running){
                    if(queue.isEmpty()){
                        try {
                            waiting = true;
                            // The check is repeated under the lock so that a form added after
                            // isEmpty above is not missed by waiting.
                            if (queue.isEmpty()) {
                                queue.wait();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        waiting = false;
                        DataForm form = queue.remove();
                        if(form != null) {
                            String idStr = form.getId();
                            String cmdStr = form.getCmd();
                            String param = form.getParams();
                            // -65535 marks a missing or non-numeric id or command; such forms are
                            // dropped without being sent.
                            int id = -65535;
                            int cmd = -65535;
                            try {
                                if (!TextUtils.isEmpty(idStr)) {
                                    id = Integer.parseInt(idStr);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (!TextUtils.isEmpty(cmdStr)) {
                                    cmd = Integer.parseInt(cmdStr);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (id != -65535 && cmd != -65535) {
                                Dbug.w(TAG, "sendDataThread  id = " + id + " , cmdNum = " + cmd);
                                if (!TextUtils.isEmpty(param)) {
                                    // The length counts bytes, not chars. Id "1", command "17" and
                                    // parameter "a b" give "CTP:0001 0017 0003 a b".
                                    int len = param.getBytes().length;
                                    sendPacket(cmdStr, String.format(Locale.US, "CTP:%04d %04d %04d ", id, cmd, len) + param);
                                } else {
                                    sendPacket(cmdStr, String.format(Locale.US, "CTP:%04d %04d %04d ", id, cmd, 0));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
