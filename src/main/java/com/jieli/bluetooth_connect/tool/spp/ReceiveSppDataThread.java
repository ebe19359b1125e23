/*
 * Reads bytes from an already connected SPP socket on its own thread and forwards each chunk to a
 * listener. The loop ends when the stream ends, a read fails, or stopThread() clears the flag.
 * run() reports onThreadStart, then reads up to blockSize bytes at a time into one reused buffer.
 * It copies each non-empty read into a fresh array before delivering it. When the loop ends,
 * try-with-resources closes the input stream, and onThreadStop then reports the exit reason.
 */
package com.jieli.bluetooth_connect.tool.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Spp通道数据接收线程
 */
public class ReceiveSppDataThread extends Thread {
    /**
     * Reported when the loop ends because stopThread() cleared isRunning.
     */
    public static final int EXIT_REASON_SUCCESS = 0;
    /**
     * Also used for end of stream (read returns -1), not only for thrown exceptions.
     */
    public static final int EXIT_REASON_IO_EXCEPTION = 1;
    private static final String TAG = ReceiveSppDataThread.class.getSimpleName();
    private final BluetoothDevice device;
    private final UUID uuid;
    private final int blockSize;
    private final BluetoothSocket socket;
    private final OnRecvSppDataListener listener;

    /**
     * Volatile so that stopThread()'s write is seen by the reading loop; run() sets it true at
     * start, so calling stopThread() before run() has no effect.
     */
    private volatile boolean isRunning;

    public BluetoothSocket getSocket() {
        return socket;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ReceiveSppDataThread(BluetoothDevice device, UUID uuidType, BluetoothSocket socket, OnRecvSppDataListener listener) {
        // The default block size is 4096 bytes per read.
        this(device, uuidType, socket, 1024 * 4, listener);
    }

    public ReceiveSppDataThread(BluetoothDevice device, UUID uuidType, BluetoothSocket socket, int blockSize, OnRecvSppDataListener listener) {
        super(ConnectUtil.formatString("%s-%s-%s", TAG, device, uuidType));
        this.device = device;
        this.uuid = uuidType;
        this.socket = socket;
        this.blockSize = blockSize;
        this.listener = listener;
    }

    /**
     * Only clears the flag; a read already blocked in inputStream.read stays blocked until data
     * arrives or the socket is closed.
     */
    public synchronized void stopThread() {
        isRunning = false;
    }

    @Override
    public void run() {
        JL_Log.d(TAG, TAG, "start");
        isRunning = true;
        int reason = EXIT_REASON_SUCCESS;
        if (null != listener) {
            listener.onThreadStart(getId(), uuid);
        }
        // The buffer is reused across reads, which is why each chunk is copied before it is
        // delivered.
        byte[] readData = new byte[blockSize];
        try (InputStream inputStream = socket.getInputStream()){
            while (isRunning && null != inputStream) {
                try {
                    int read = inputStream.read(readData);
                    // -1 means the remote side closed the stream.
                    if (read < 0) {
                        isRunning = false;
                        reason = EXIT_REASON_IO_EXCEPTION;
                        break;
                    }
                    // Sleeps 30 ms on an empty read so the loop does not spin.
                    if (read == 0) {
                        Thread.sleep(30);
                        continue;
                    }
                    byte[] data = new byte[read];
                    System.arraycopy(readData, 0, data, 0, read);
                    if (null != listener) {
                        listener.onRecvSppData(getId(), device, uuid, data);
                    }
                } catch (Exception e) {
                    JL_Log.i(TAG, TAG, "exception : " + e.getMessage());
                    isRunning = false;
                    reason = EXIT_REASON_IO_EXCEPTION;
                    break;
                }
            }
        } catch (IOException e) {
            JL_Log.i(TAG, TAG, "IOException : " + e.getMessage());
            reason = EXIT_REASON_IO_EXCEPTION;
        }
        isRunning = false;
        if (null != listener) {
            listener.onThreadStop(getId(), reason, device, uuid);
        }
        JL_Log.d(TAG, TAG, "exit");
    }

    public interface OnRecvSppDataListener {
        void onThreadStart(long threadId,  UUID uuid);

        void onRecvSppData(long threadId, BluetoothDevice device, UUID uuid, byte[] data);

        void onThreadStop(long threadId, int reason, BluetoothDevice device, UUID uuid);
    }
}
