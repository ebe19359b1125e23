/*
 * Keeps one TCP connection to a device at a fixed address and port, and uses it to send a bundled
 * raw resource in framed chunks. startGpsUdp connects on a background thread. That thread then
 * starts a receive loop, which decodes each reply header into uploadHeadDataR. uploadFile writes
 * only once the output stream exists, so the connection must be made first. Each outgoing frame is
 * a little-endian UploadHeadData header followed by payload, and the device's last reported Status
 * is copied into outgoing headers. Progress and the final result are posted to registered
 * listeners on the main thread.
 */
package com.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.Util.net.DeviceAddress;
import com.fh.util.Dbug;
import com.fh.util.ITcpListener;
import com.alrenia.rxdrone.R;
import com.jieli.lib.dv.control.utils.Dlog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;

import javolution.io.Struct;

/**
 * Lazily created singleton whose socket, streams, headers and listener set are shared by the
 * caller's thread, the connect thread and the receive thread.
 */
public class TCPClientGPS {
    private static final String TAG = "TCPClientGPS";
    private static final int UPLOAD_TCP_PORT = 3335;
    /**
     * Every connect attempt uses mDeviceIP with this port, which starts as 3335.
     */
    private int mPort = UPLOAD_TCP_PORT;
    private Socket mSocket;
    private OutputStream mOutStream;
    private String mDeviceIP = "192.168.80.1";
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    private Handler mHandler;
    private InputStream mInStream;
    /**
     * Taken from uploadHeadDataR on the first reply and then reused, so each decoded header
     * overwrites the same storage.
     */
    private ByteBuffer receiveHeadBuffer;

    private ReceiveThread mReceiveThread;

    private static TCPClientGPS tcpClientGPS;
    private HashSet<ITcpListener> tcpListeners;

    private TCPClientGPS() {
        uploadHeadData = new UploadHeadData();
        uploadHeadDataR = new UploadHeadData();//回复的包
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * closeGpsUdp clears the instance, so the next call builds a fresh client with new headers and
     * no listeners.
     */
    public static TCPClientGPS getInstance() {
        if (tcpClientGPS == null) {
            tcpClientGPS = new TCPClientGPS();
        }
        return tcpClientGPS;
    }

    /**
     * 开启GPS TCP连接
     *
     * @param gpsFrequency gps数据频率
     */
    public void startGpsUdp(int gpsFrequency) {
        // Returns at once; the connection is made on its own thread and success is only logged, so
        // listeners hear nothing of a failed connect.
        createTCPClient();
    }

    /**
     * 停止GPS TCP连接
     */
    public void disconnectGpsUdp() {
        // Drops the connection but keeps the listeners and the singleton, unlike closeGpsUdp.
        closeTcpClient();
    }

    /**
     * 关闭GPS TCP连接
     */
    public void closeGpsUdp() {
        closeTcpClient();
        if (tcpListeners != null) {
            tcpListeners.clear();
            tcpListeners = null;
        }
        tcpClientGPS = null;
    }

    private boolean createTCPClient() {
        SocketConnectThread conenctThread = new SocketConnectThread();
        conenctThread.start();
        return true;
    }

    /**
     * Creating the socket blocks until it connects or fails; on any exception the thread prints
     * the trace and ends, leaving the streams null so uploadFile and stopUpload write nothing.
     */
    class SocketConnectThread extends Thread {

        @Override
        public void run() {
            try {
                mSocket = new Socket(DeviceAddress.resolve(mDeviceIP), mPort);
                if (mSocket != null) {
                    mOutStream = mSocket.getOutputStream();
                    mInStream = mSocket.getInputStream();
                    // The receive loop is started only after both streams are set, because
                    // ReceiveThread exits as soon as it sees a null socket or input stream.
                    startRecvThread();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            Dbug.i(TAG, "connect success");

        }

    }

    private void closeTcpClient() {
        try {
            // The receive loop is told to stop first; closing the input stream afterwards makes a
            // blocked read in readMsg fail, and the loop then ends on its cleared flag.
            stopRecvThread();
            if (mOutStream != null) {
                mOutStream.close();
                mOutStream = null;
            }

            if (mInStream != null) {
                mInStream.close();
                mInStream = null;
            }

            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

        } catch (IOException e) {
            // An exception while closing one stream skips the remaining closes and leaves those
            // fields set.
            e.printStackTrace();
        }

    }

    public boolean registerGpsUdpListener(ITcpListener tcpListener) {
        if (tcpListeners == null) {
            tcpListeners = new HashSet<>();
        }
        // The set is created on first use; a null or already registered listener yields false.
        return tcpListener != null && tcpListeners.add(tcpListener);
    }

    public boolean unregisterGpsUdpListener(ITcpListener tcpListener) {
        return tcpListener != null && tcpListeners != null && tcpListeners.remove(tcpListener);
    }

    public void releaseListener() {
        if (tcpListeners != null) {
            tcpListeners.clear();
            tcpListeners = null;
        }
    }

    private void notifyResult(final int result) {

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tcpListeners != null) {
                        // Iterates over a copy, so a listener may register or unregister during
                        // its callback without disturbing the loop.
                        for (Iterator<ITcpListener> it = ((HashSet<ITcpListener>) tcpListeners.clone()).iterator(); it.hasNext(); ) {
                            ITcpListener os = it.next();
                            os.onTcpResult(result);
                        }
                    }
                }
            });
        }
    }

    private void notifyProgress(final int progress) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tcpListeners != null) {
                        // Same copy-then-iterate pattern as notifyResult, carrying the percentage
                        // computed in uploadFile.
                        for (Iterator<ITcpListener> it = ((HashSet<ITcpListener>) tcpListeners.clone()).iterator(); it.hasNext(); ) {
                            ITcpListener os = it.next();
                            os.onProgress(progress);
                        }
                    }
                }
            });
        }
    }


    /**
     * 发送消息
     *
     * @param strMsg ： 发送的消息‘
     */
    private void writeMsg(String strMsg) {
        // Empty messages and a missing connection are ignored, the text is encoded with the
        // platform default charset, and write errors are only printed.
        if (strMsg.length() == 0 || (mOutStream == null))
            return;

        try {
            mOutStream.write(strMsg.getBytes());
            mOutStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeMsg(byte[] mBytes) {
        // Same rules as the String overload, for raw bytes.
        if (mBytes.length == 0 || (mOutStream == null))
            return;

        try {
            mOutStream.write(mBytes);
            mOutStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readMsg(byte[] bs) {
        try {
            InputStream in = mInStream;
            // The header is five packed 32-bit fields, 20 bytes; one read may return fewer, so the
            // loop repeats until at least that many bytes have arrived.
            int headLen = uploadHeadDataR.size();
            int total = 0;
            while (total < headLen) {
                int n = in.read(bs, total, bs.length - total);
                // End of stream means the device closed the connection, so the receive loop is
                // told to stop.
                if (n == -1) {
                    if (Thread.currentThread() instanceof ReceiveThread) {
                        ((ReceiveThread) Thread.currentThread()).stopThread();
                    }
                    return;
                }
                total += n;
            }

            if (receiveHeadBuffer == null) {
                receiveHeadBuffer = uploadHeadDataR.getByteBuffer();
            }
            ((Buffer) receiveHeadBuffer).clear();
            try {
                receiveHeadBuffer.put(bs, 0, receiveHeadBuffer.limit());
                uploadHeadDataR.setByteBuffer(receiveHeadBuffer, 0);
                // Replies with a zero checksum are still decoded into uploadHeadDataR but are not
                // logged.
                if (uploadHeadDataR.SumCheck.get() != 0) {
                    Dbug.i("uploadFile", "Status = " + uploadHeadDataR.Status.get());
                    Dbug.i("uploadFile", "ReadSize = " + uploadHeadDataR.ReadSize.get());
                    Dbug.i("uploadFile", "SeekAddr = " + uploadHeadDataR.SeekAddr.get());
                    Dbug.i("uploadFile", "SumCheck = " + uploadHeadDataR.SumCheck.get());
                    Dbug.i("uploadFile", "AllSize = " + uploadHeadDataR.AllSize.get());

                    Dbug.i("uploadFile", "flyStateData = " + uploadHeadDataR);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 不断读取对端发送过来的信息
     */
    private void startRecvThread() {
        // isThreadAlive is set inside start, so a thread that was just started already counts as
        // running and no second one is created.
        if (mReceiveThread != null && mReceiveThread.isThreadAlive) {
            return;
        }
        mReceiveThread = new ReceiveThread();
        mReceiveThread.start();
    }

    private void stopRecvThread() {
        if (mReceiveThread != null) {
            if (mReceiveThread.isThreadAlive)
                mReceiveThread.stopThread();
            mReceiveThread = null;
        }
    }

    private class ReceiveThread extends Thread {

        private volatile boolean isThreadAlive = false;

        @Override
        public synchronized void start() {
            // The flag is set before the thread runs, so the loop in run does not see false and
            // exit straight away.
            isThreadAlive = true;
            super.start();
        }

        private synchronized void stopThread() {
            isThreadAlive = false;
        }

        public void run() {
            while (isThreadAlive) {

                if ((mSocket != null) && (mInStream != null)) {
                    // 50 bytes leaves room beyond the 20-byte header that readMsg waits for.
                    byte[] bInBuff = new byte[50];
                    readMsg(bInBuff);
                } else {
                    Dlog.i(TAG, "mSocket == null...");
                    break;
                }
            }
            // Also cleared when the loop breaks on a missing socket, so startRecvThread will start
            // a new thread next time.
            isThreadAlive = false;
        }

    }

    /**
     * uploadHeadData builds the outgoing frame headers; uploadHeadDataR holds the latest header
     * from the device, written by the receive thread and read by uploadFile.
     */
    private UploadHeadData uploadHeadData, uploadHeadDataR;


    /**
     * Blocks the calling thread for the whole transfer plus two seconds. Only type 1 is handled,
     * sending the update_b8 raw resource; other types do nothing, and filePath appears only in a
     * log line.
     */
    public void uploadFile(String filePath, String pathName, Context context, int type) {

        if (type == 1) {
            InputStream input = null;
            input = context.getResources().openRawResource(R.raw.update_b8);

            String filename = filePath;
            if (input != null) //判断读取到文件启动升级
            {
                long localFileSize = 0;  //用来记录文件大小
                try {

                    // The size comes from available(), taken here as the whole resource length; it
                    // is sent as AllSize and is the divisor for progress.
                    localFileSize = input.available();
                    Dbug.i(TAG, "-uploadFile- connect ftp success, localFileSize = " + localFileSize + " ,filename= " + filename);

                    byte[] byteTemp = new byte[20480];
                    int upload_total_size = 0;//文件上传总大小
                    int byteReadSize;  //用来记录实际读取到的文件长度
                    int progress;  //上传进度百分比
                    if (mOutStream != null) {
                        uploadHeadData.AllSize.set((int) localFileSize);
                        uploadHeadData.Status.set(uploadHeadDataR.Status.get());//重新设置格式化状态
                        // Each chunk of up to 20480 bytes becomes one frame, with that chunk's
                        // length in ReadSize.
                        while ((byteReadSize = input.read(byteTemp)) != -1) {
                            upload_total_size += byteReadSize;
                            uploadHeadData.ReadSize.set(byteReadSize);
                            //用作所有数据校验和
                            long SumCheck = 0;
                            byte[] caddrByteData = uploadHeadData.getByteBuffer().array();
                            // Sums header bytes from offset 4 to the end, skipping the SumCheck
                            // field at offset 0; the next loop adds every payload byte. With
                            // ReadSize 20480, sent as 00 50 00 00, that field alone adds 0x50 =
                            // 80.
                            for (int i = 0; i < (caddrByteData.length - 4); i++) {
                                SumCheck += (caddrByteData[i + 4] & 0xFF);

                            }
                            for (int i = 0; i < byteReadSize; i++) {
                                SumCheck += (byteTemp[i] & 0xFF);
                            }
                            // Keeps the low 32 bits before the narrowing cast, so the field holds
                            // the sum modulo 2^32.
                            SumCheck = (SumCheck & 0xFFFFFFFFL);
                            uploadHeadData.SumCheck.set((int) SumCheck);

                            // Header bytes are taken after SumCheck is set and placed in front of
                            // the payload in one buffer, so each frame goes out in a single write.
                            caddrByteData = uploadHeadData.getByteBuffer().array();
                            byte[] buf = new byte[caddrByteData.length + byteReadSize];
                            System.arraycopy(caddrByteData, 0, buf, 0, caddrByteData.length);
                            System.arraycopy(byteTemp, 0, buf, caddrByteData.length, byteReadSize);
                            mOutStream.write(buf, 0, buf.length);

                            if (localFileSize > 0) {
                                // 回调上传进度
                                progress = (int) (upload_total_size * 100 / localFileSize);
                                // Odd percentages are skipped, so listeners may see gaps; all
                                // three values in the example above are even and are sent.
                                if ((progress % 2) == 0) {
                                    Dbug.i(TAG, "-uploadFile- progress : " + progress);
                                    notifyProgress(progress);
                                }
                            }
                        }// end of while
                        // Waits two seconds after the last chunk, then posts result 1 only if the
                        // bytes sent reach the reported size; otherwise no result is posted.
                        SystemClock.sleep(2000);
                        Dbug.i(TAG, "-uploadFile- size : " + upload_total_size + " ,localFileSize = " + localFileSize);
                        if (upload_total_size >= localFileSize) {
                            notifyResult(1);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Dbug.i(TAG, "-uploadFile- IOException : " + e.getMessage());
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mOutStream != null) {
                        try {
                            mOutStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Dbug.i(TAG, "upload-File-null: ");
            }
        }
    }

    public void stopUpload() {
        // Sends a header with no payload, both sizes zero and Status 0x10. SeekAddr is never set
        // on this header and stays 0, so the checksum is just 0x10 = 16.
        if (mOutStream != null) {
            uploadHeadData.AllSize.set(0);//上传大小
            uploadHeadData.ReadSize.set(0);//传输完成
            uploadHeadData.Status.set(0x10);//读取文件状态，
            long SumCheck = 0;
            byte[] caddrByteData = uploadHeadData.getByteBuffer().array();
            for (int i = 0; i < (caddrByteData.length - 4); i++) {
                SumCheck += (caddrByteData[i + 4] & 0xFF);
            }
            SumCheck = (SumCheck & 0xFFFFFFFFL);
            uploadHeadData.SumCheck.set((int) SumCheck);

            byte[] bytes = uploadHeadData.getByteBuffer().array();
            try {
                mOutStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 文件上传自定义格式
     */
    public static class UploadHeadData extends Struct {
        public final Signed32 SumCheck = new Signed32();
        public final Signed32 SeekAddr = new Signed32();
        public final Signed32 ReadSize = new Signed32();
        public final Signed32 AllSize = new Signed32();
        public final Signed32 Status = new Signed32();


        @Override
        public ByteOrder byteOrder() {
            // Fields are sent low byte first, so Status 0x10 goes out as 10 00 00 00.
            return ByteOrder.LITTLE_ENDIAN;
        }


        @Override
        public boolean isPacked() {
            // No alignment gaps between fields, which keeps the header at exactly 20 bytes.
            return true;
        }

        @Override
        public boolean isUnion() {
            return false;
        }
    }

}
