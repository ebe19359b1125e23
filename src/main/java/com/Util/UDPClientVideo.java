package com.Util;

import com.fh.util.Dbug;
import com.task.IGpsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashSet;

/**
 * UDP视频: receives the board's JPEG frames on a local port. A frame comes split in numbered
 * packets, each with a 4-byte header: frame number (2 bytes, big endian), packet index, packet
 * count, then the next piece of the JPEG. When every piece of a frame has come, the whole JPEG goes
 * to the listeners on the receive thread; a packet of another frame number drops an unfinished
 * frame.
 */
public class UDPClientVideo {

    private static final String TAG = UDPClientVideo.class.getSimpleName();

    private static final int ERROR_NETWORK_EXCEPTION = 2;
    private static final int HEADER_SIZE = 4;

    private static UDPClientVideo udpClientVideo;
    private volatile DatagramSocket mSocket;
    private final HashSet<IGpsListener> iGpsListeners = new HashSet<>();

    // frame being assembled
    private int mFrameNumber = -1;
    private byte[][] mPieces;
    private int mPieceCount;

    private UDPClientVideo() {
    }

    public static UDPClientVideo getInstance() {
        if (udpClientVideo == null)
            synchronized (UDPClientVideo.class) {
                if (udpClientVideo == null)
                    udpClientVideo = new UDPClientVideo();
            }
        return udpClientVideo;
    }

    /**
     * Binds the local port and starts receiving; a client that is already open keeps running.
     *
     * @param deviceIp the board that sends the frames (only logged: it sends from its own address)
     * @param port     local port
     */
    public synchronized void startUdp(String deviceIp, int port) {
        if (getSocketState()) {
            return;
        }
        try {
            DatagramSocket socket = new DatagramSocket(null);
            try {
                socket.setReuseAddress(true);
                socket.setReceiveBufferSize(1024 * 1024);
                socket.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                socket.close();
                throw e;
            }
            mSocket = socket;
        } catch (IOException e) {
            Dbug.e(TAG, "bind " + port + " failed: " + e.getMessage());
            notifyError(e.getMessage());
            return;
        }
        Dbug.i(TAG, "Receiving video on " + port + " from " + deviceIp);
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
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    notifyError(e.getMessage());
                }
                continue;
            }
            if (packet.getLength() <= HEADER_SIZE) {
                continue;
            }
            byte[] frame = assemble(buf, packet.getLength());
            if (frame != null) {
                for (IGpsListener listener : copyListeners()) {
                    listener.onGpsResult(frame);
                }
            }
        }
    }

    private byte[] assemble(byte[] buf, int length) {
        int frameNumber = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
        int index = buf[2] & 0xFF;
        int count = buf[3] & 0xFF;
        if (count == 0 || index >= count) {
            return null;
        }
        if (frameNumber != mFrameNumber || mPieces == null || mPieces.length != count) {
            mFrameNumber = frameNumber;
            mPieces = new byte[count][];
            mPieceCount = 0;
        }
        if (mPieces[index] == null) {
            mPieces[index] = new byte[length - HEADER_SIZE];
            System.arraycopy(buf, HEADER_SIZE, mPieces[index], 0, length - HEADER_SIZE);
            mPieceCount++;
        }
        if (mPieceCount < count) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] piece : mPieces) {
            out.write(piece, 0, piece.length);
        }
        mPieces = null;
        mFrameNumber = -1;
        return out.toByteArray();
    }

    private void notifyError(String message) {
        for (IGpsListener listener : copyListeners()) {
            listener.onError(ERROR_NETWORK_EXCEPTION, message);
        }
    }

    private HashSet<IGpsListener> copyListeners() {
        synchronized (iGpsListeners) {
            return new HashSet<>(iGpsListeners);
        }
    }
}
