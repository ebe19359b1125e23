// Stand-in for the JieLi DV SDK class (not served by any registry): receives the device's live
// stream and hands each frame to the OnRealTimeListeners; with configure() it also relays the
// frames as RTP to the loopback ports that the SDP of com.task.SDPServer names.
// Framing (own, plain): every packet starts with an 18-byte big-endian header
//   [0] type (1 = PCM 16 bit LE mono, 2 = JPEG, 3 = H.264 Annex B)   [1] channel
//   [2..5] frame sequence   [6..9] frame length   [10..13] offset of this chunk in the frame
//   [14..17] device timestamp in ms   [18..] chunk
// UDP (net mode 1, create(port)): the phone binds the port, one packet per datagram; a frame is
// handed on when all its bytes have come, a packet of another sequence drops an unfinished frame.
// TCP (net mode 0, create(port, ip)): the phone connects to ip:port (on the receive thread) and
// each packet holds a whole frame (offset 0, chunk length = frame length). The app's device address
// setting (com.Util.net.DeviceAddress) applies to that connect. isReceiving() tells whether stream
// data is coming in: some came within the last second.
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import com.Util.net.DeviceAddress;
import com.jieli.lib.dv.control.utils.Dlog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RealtimeStream {
    private static final String TAG = "RealtimeStream";

    public static final int STATE_RECEIVING = 1;
    public static final int STATE_STOPPED = 5;
    private static final int ERROR_TIMEOUT = 1;
    private static final int ERROR_NETWORK = 2;

    private static final int HEADER_SIZE = 18;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_JPEG = 2;
    private static final int TYPE_H264 = 3;
    private static final int RTP_PAYLOAD = 1400;

    private final int mNetMode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<OnRealTimeListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile DatagramSocket mUdpSocket;
    private volatile Socket mTcpSocket;
    /** A socket is open and its receive thread runs. */
    private volatile boolean mOpen;
    private int mPort;
    /** When the last stream data came (System.currentTimeMillis). */
    private volatile long mLastData;
    private int mSoTimeout;
    private boolean mDeviceTimestamp;
    private int mWidth, mHeight;
    private int mFrameRate = 30;
    private int mSampleRate = 8000;

    // RTP relay
    private volatile DatagramSocket mRtpSocket;
    private int mRtpVideoPort, mRtpAudioPort;
    private int mVideoSeq, mAudioSeq;
    private long mVideoFrames, mAudioSamples;
    private final int mSsrc = (int) System.nanoTime();

    // UDP frame assembly
    private long mFrameSeq = -1;
    private byte[] mFrame;
    private int mFrameFilled;

    /** netMode 0 receives over TCP, 1 over UDP. */
    public RealtimeStream(int netMode) {
        mNetMode = netMode;
    }

    public boolean create(int port) {
        return create(port, null);
    }

    /** Opens the socket and starts receiving; a stream open on that port already stays as it is. */
    public synchronized boolean create(int port, String ip) {
        if (mOpen && port == mPort) {
            return true;
        } else if (mOpen) {
            close();
        }
        mPort = port;
        // a new socket has received nothing yet
        mLastData = 0;
        try {
            if (mNetMode == 0) {
                Socket socket = new Socket();
                socket.setSoTimeout(mSoTimeout);
                mTcpSocket = socket;
            } else {
                DatagramSocket socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                socket.setSoTimeout(mSoTimeout);
                mUdpSocket = socket;
            }
        } catch (IOException | IllegalArgumentException e) {
            Dlog.e(TAG, "create " + ip + ":" + port + " failed: " + e);
            return false;
        }
        mOpen = true;
        final DatagramSocket udp = mUdpSocket;
        final Socket tcp = mTcpSocket;
        Thread thread = new Thread(() -> receive(udp, tcp, ip, port), "rts-receiver");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public boolean isReceiving() {
        return mOpen && System.currentTimeMillis() - mLastData < 1000;
    }

    public void close() {
        DatagramSocket udp;
        Socket tcp;
        DatagramSocket rtp;
        synchronized (this) {
            udp = mUdpSocket;
            tcp = mTcpSocket;
            rtp = mRtpSocket;
            mUdpSocket = null;
            mTcpSocket = null;
            mRtpSocket = null;
            mOpen = false;
        }
        closeSockets(udp, tcp);
        if (rtp != null) {
            rtp.close();
        }
    }

    private static void closeSockets(DatagramSocket udp, Socket tcp) {
        if (udp != null) {
            udp.close();
        }
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Relays every frame as RTP to these loopback ports (video, audio). */
    public synchronized void configure(int rtpVideoPort, int rtpAudioPort) {
        mRtpVideoPort = rtpVideoPort;
        mRtpAudioPort = rtpAudioPort;
        try {
            if (mRtpSocket == null) {
                mRtpSocket = new DatagramSocket();
            }
        } catch (IOException e) {
            Dlog.e(TAG, "RTP socket failed: " + e);
        }
    }

    /** Size written into the RTP/JPEG header (the JPEG's own size when not set). */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** RTP video clock step when the device's timestamps are not used. */
    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    /** RTP audio clock rate. */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /** Milliseconds without data before onError (the stream keeps waiting); 0 waits forever. */
    public void setSoTimeout(int timeout) {
        mSoTimeout = timeout;
        try {
            if (mUdpSocket != null) {
                mUdpSocket.setSoTimeout(timeout);
            }
            if (mTcpSocket != null) {
                mTcpSocket.setSoTimeout(timeout);
            }
        } catch (IOException e) {
            Dlog.e(TAG, "setSoTimeout failed: " + e);
        }
    }

    /** true: listeners and RTP get the device's timestamps; false: the phone's clock and frame count. */
    public void useDeviceTimestamp(boolean use) {
        mDeviceTimestamp = use;
    }

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        mListeners.remove(listener);
    }

    private void receive(DatagramSocket udp, Socket tcp, String ip, int port) {
        postState(STATE_RECEIVING);
        byte[] buf = new byte[65536];
        try {
            DataInputStream in = null;
            if (tcp != null) {
                tcp.connect(new InetSocketAddress(DeviceAddress.resolve(ip), port), 5000);
                in = new DataInputStream(tcp.getInputStream());
            }
            while (true) {
                try {
                    if (in != null) {
                        in.readFully(buf, 0, HEADER_SIZE);
                        ByteBuffer header = ByteBuffer.wrap(buf, 0, HEADER_SIZE);
                        byte[] frame = new byte[header.getInt(6)];
                        in.readFully(frame);
                        mLastData = System.currentTimeMillis();
                        deliver(buf[0], buf[1], header.getInt(2) & 0xFFFFFFFFL, frame, header.getInt(14) & 0xFFFFFFFFL);
                    } else {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udp.receive(packet);
                        mLastData = System.currentTimeMillis();
                        assemble(buf, packet.getLength());
                    }
                } catch (SocketTimeoutException e) {
                    postError(ERROR_TIMEOUT, "No stream data for " + mSoTimeout + " ms");
                }
            }
        } catch (EOFException e) {
            Dlog.w(TAG, "Stream ended by the device");
        } catch (IOException e) {
            if (isCurrent(udp, tcp)) {
                postError(ERROR_NETWORK, String.valueOf(e.getMessage()));
            }
        }
        synchronized (this) {
            if (isCurrent(udp, tcp)) {
                mUdpSocket = null;
                mTcpSocket = null;
                mOpen = false;
            }
        }
        closeSockets(udp, tcp);
        postState(STATE_STOPPED);
    }

    private void postState(final int state) {
        mHandler.post(() -> {
            for (OnRealTimeListener listener : mListeners) {
                listener.onStateChanged(state);
            }
        });
    }

    private void postError(final int code, final String msg) {
        mHandler.post(() -> {
            for (OnRealTimeListener listener : mListeners) {
                listener.onError(code, msg);
            }
        });
    }

    private synchronized boolean isCurrent(DatagramSocket udp, Socket tcp) {
        return mOpen && mUdpSocket == udp && mTcpSocket == tcp;
    }

    private void assemble(byte[] buf, int length) {
        if (length < HEADER_SIZE) {
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(buf, 0, HEADER_SIZE);
        long sequence = header.getInt(2) & 0xFFFFFFFFL;
        int frameLength = header.getInt(6);
        int offset = header.getInt(10);
        int chunk = length - HEADER_SIZE;
        if (mFrame == null || sequence != mFrameSeq || mFrame.length != frameLength) {
            mFrameSeq = sequence;
            mFrame = new byte[frameLength];
            mFrameFilled = 0;
        }
        if (offset < 0 || offset + chunk > frameLength) {
            return;
        }
        System.arraycopy(buf, HEADER_SIZE, mFrame, offset, chunk);
        mFrameFilled += chunk;
        if (mFrameFilled >= frameLength) {
            byte[] frame = mFrame;
            mFrame = null;
            deliver(buf[0], buf[1], sequence, frame, header.getInt(14) & 0xFFFFFFFFL);
        }
    }

    private void deliver(int type, int channel, long sequence, byte[] frame, long deviceTs) {
        long timestamp = mDeviceTimestamp ? deviceTs : System.currentTimeMillis();
        if (type == TYPE_AUDIO) {
            for (OnRealTimeListener listener : mListeners) {
                listener.onAudio(type, channel, frame, sequence, timestamp);
            }
        } else {
            for (OnRealTimeListener listener : mListeners) {
                listener.onVideo(type, channel, frame, sequence, timestamp);
            }
        }
        if (mRtpSocket != null) {
            try {
                relay(type, frame, deviceTs);
            } catch (IOException | RuntimeException e) {
                Dlog.w(TAG, "RTP relay failed: " + e);
            }
        }
    }

    // ---- RTP relay: H.264 as RFC 6184 (single NAL / FU-A), JPEG as RFC 2435, PCM as L16 ----

    private void relay(int type, byte[] frame, long deviceTs) throws IOException {
        if (type == TYPE_AUDIO) {
            long ts = mDeviceTimestamp ? deviceTs * mSampleRate / 1000 : mAudioSamples;
            mAudioSamples += frame.length / 2;
            byte[] pcm = new byte[frame.length & ~1];
            for (int i = 0; i + 1 < frame.length; i += 2) {
                pcm[i] = frame[i + 1];
                pcm[i + 1] = frame[i];
            }
            for (int off = 0; off < pcm.length; off += RTP_PAYLOAD) {
                int len = Math.min(RTP_PAYLOAD, pcm.length - off);
                sendRtp(mRtpAudioPort, 97, mAudioSeq++, ts + off / 2, false, null, pcm, off, len);
            }
            return;
        }
        long ts = mDeviceTimestamp ? deviceTs * 90 : mVideoFrames * 90000 / Math.max(mFrameRate, 1);
        mVideoFrames++;
        if (type == TYPE_H264) {
            relayH264(frame, ts);
        } else if (type == TYPE_JPEG) {
            relayJpeg(frame, ts);
        }
    }

    private void relayH264(byte[] frame, long ts) throws IOException {
        int start = nextNal(frame, 0);
        while (start >= 0 && start < frame.length) {
            int next = nextNal(frame, start);
            int end = next < 0 ? frame.length : next - startCodeLength(frame, next);
            boolean last = next < 0;
            int len = end - start;
            if (len <= RTP_PAYLOAD) {
                sendRtp(mRtpVideoPort, 96, mVideoSeq++, ts, last, null, frame, start, len);
            } else {
                byte indicator = (byte) ((frame[start] & 0xE0) | 28);
                int nalType = frame[start] & 0x1F;
                for (int off = start + 1; off < end; off += RTP_PAYLOAD) {
                    int chunk = Math.min(RTP_PAYLOAD, end - off);
                    boolean first = off == start + 1;
                    boolean final_ = off + chunk >= end;
                    byte fuHeader = (byte) ((first ? 0x80 : 0) | (final_ ? 0x40 : 0) | nalType);
                    sendRtp(mRtpVideoPort, 96, mVideoSeq++, ts, last && final_,
                            new byte[]{indicator, fuHeader}, frame, off, chunk);
                }
            }
            start = next;
        }
    }

    /** Index just after the next start code at or after from, -1 when there is none. */
    private static int nextNal(byte[] data, int from) {
        for (int i = from; i + 2 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                return i + 3;
            }
        }
        return -1;
    }

    private static int startCodeLength(byte[] data, int nalStart) {
        return nalStart >= 4 && data[nalStart - 4] == 0 ? 4 : 3;
    }

    private void relayJpeg(byte[] jpeg, long ts) throws IOException {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        int type = -1, width = mWidth, height = mHeight, scan = -1;
        int i = 2;
        while (i + 4 <= jpeg.length && (jpeg[i] & 0xFF) == 0xFF) {
            int marker = jpeg[i + 1] & 0xFF;
            int length = ((jpeg[i + 2] & 0xFF) << 8) | (jpeg[i + 3] & 0xFF);
            if (marker == 0xDB) {
                // 8-bit tables only: precision/id byte then 64 values each
                for (int t = i + 4; t + 65 <= i + 2 + length; t += 65) {
                    tables.write(jpeg, t + 1, 64);
                }
            } else if (marker == 0xC0 && i + 11 < jpeg.length) {
                if (width == 0 || height == 0) {
                    height = ((jpeg[i + 5] & 0xFF) << 8) | (jpeg[i + 6] & 0xFF);
                    width = ((jpeg[i + 7] & 0xFF) << 8) | (jpeg[i + 8] & 0xFF);
                }
                int sampling = jpeg[i + 11] & 0xFF;
                type = sampling == 0x21 ? 0 : sampling == 0x22 ? 1 : -1;
            } else if (marker == 0xDA) {
                scan = i + 2 + length;
                break;
            }
            i += 2 + length;
        }
        if (type < 0 || scan < 0) {
            Dlog.w(TAG, "JPEG frame not relayed (needs baseline 4:2:2 or 4:2:0)");
            return;
        }
        int end = jpeg.length;
        if (end >= 2 && (jpeg[end - 2] & 0xFF) == 0xFF && (jpeg[end - 1] & 0xFF) == 0xD9) {
            end -= 2;
        }
        byte[] qTables = tables.toByteArray();
        for (int off = scan; off < end; ) {
            int fragment = off - scan;
            boolean first = fragment == 0;
            ByteBuffer head = ByteBuffer.allocate(8 + (first ? 4 + qTables.length : 0));
            head.putInt(fragment & 0xFFFFFF);
            head.put((byte) type).put((byte) 255).put((byte) (width / 8)).put((byte) (height / 8));
            if (first) {
                head.put((byte) 0).put((byte) 0).putShort((short) qTables.length).put(qTables);
            }
            int chunk = Math.min(RTP_PAYLOAD - head.capacity(), end - off);
            sendRtp(mRtpVideoPort, 26, mVideoSeq++, ts, off + chunk >= end, head.array(), jpeg, off, chunk);
            off += chunk;
        }
    }

    private void sendRtp(int port, int payloadType, int seq, long ts, boolean marker, byte[] prefix,
                         byte[] data, int offset, int length) throws IOException {
        int prefixLength = prefix == null ? 0 : prefix.length;
        ByteBuffer packet = ByteBuffer.allocate(12 + prefixLength + length);
        packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq)
                .putInt((int) ts).putInt(mSsrc);
        if (prefix != null) {
            packet.put(prefix);
        }
        packet.put(data, offset, length);
        mRtpSocket.send(new DatagramPacket(packet.array(), packet.capacity(),
                InetAddress.getLoopbackAddress(), port));
    }
}
