// Stand-in for the JieLi stream SDK class (not served by any registry): receives the device's
// real-time stream on a local UDP port and hands whole frames to an OnRTStreamListener.
//
// Each datagram carries one fragment of a frame behind an 8-byte header (numbers big-endian):
//   byte 0   frame type: 1 audio (PCM), 3 photo (JPEG), 2/4/5 front video and 6/7 rear video (JPEG)
//   byte 1   channel: 1 front, 2 rear (passed to onVideo as rtsChannel)
//   byte 2-3 frame sequence number, byte 4-5 fragment index (from 0), byte 6-7 fragment count
// A frame is delivered once all its fragments are in; a newer sequence number of the same type
// and channel drops an unfinished one.
package com.jieli.lib.stream.tools;

import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class AVPlayer {
    private static final int HEADER_LEN = 8;
    /** A stream counts as playing while its frames are no older than this. */
    private static final long PLAYING_TIMEOUT_MS = 2000;
    private static final int PHOTO = 0, VIDEO = 1, AUDIO = 2;
    /** Only one player listens; a new one takes the port over from an earlier one. */
    private static AVPlayer listening;

    private DatagramSocket socket;
    private String remoteIp;
    private int remotePort;
    private int rtsChannels;
    private volatile boolean running;
    private Thread receiver;
    private volatile OnRTStreamListener listener;
    private volatile long lastFrontFrame = -PLAYING_TIMEOUT_MS, lastRearFrame = -PLAYING_TIMEOUT_MS;
    private final Object lock = new Object();
    @SuppressWarnings("unchecked")
    private final ArrayDeque<Frame>[] queues = new ArrayDeque[]{new ArrayDeque<Frame>(), new ArrayDeque<Frame>(), new ArrayDeque<Frame>()};
    private final int[] queueMax = {1, 30, 256};
    private final Map<Integer, Assembly> assemblies = new HashMap<>();

    private static class Frame {
        final int type, channel;
        final byte[] data;

        Frame(int type, int channel, byte[] data) {
            this.type = type;
            this.channel = channel;
            this.data = data;
        }
    }

    private static class Assembly {
        int seq;
        byte[][] parts;
        int received;
    }

    /**
     * Binds the local UDP port. Datagrams are taken only from remoteIp/remotePort when those are
     * given ("" and -1 take any sender), and only for channels up to rtsChannels.
     */
    public boolean createSocket(int port, int remotePort, String remoteIp, int rtsChannels) {
        synchronized (AVPlayer.class) {
            if (listening != null) {
                listening.close();
            }
            try {
                socket = new DatagramSocket(port);
                socket.setReceiveBufferSize(1024 * 1024);
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
            listening = this;
        }
        this.remotePort = remotePort;
        this.remoteIp = remoteIp;
        this.rtsChannels = rtsChannels;
        return true;
    }

    /** Queue sizes; when a queue is full its oldest frame is dropped. */
    public void setQueueMax(int photoMax, int videoMax, int audioMax) {
        synchronized (lock) {
            queueMax[PHOTO] = photoMax;
            queueMax[VIDEO] = videoMax;
            queueMax[AUDIO] = audioMax;
        }
    }

    public void startListening() throws AVPlayerException {
        if (socket == null) {
            throw new AVPlayerException("createSocket has not succeeded");
        }
        if (running) {
            return;
        }
        running = true;
        receiver = new Thread(this::receive, "AVPlayer-receive");
        receiver.setDaemon(true);
        receiver.start();
        Thread deliverer = new Thread(this::deliver, "AVPlayer-deliver");
        deliverer.setDaemon(true);
        deliverer.start();
    }

    /** A null listener drops the frames that arrive. */
    public void setOnRTStreamListener(OnRTStreamListener listener) {
        this.listener = listener;
    }

    /** Drops the queued frames and any unfinished ones. */
    public void clearCache() throws AVPlayerException {
        if (socket == null) {
            throw new AVPlayerException("createSocket has not succeeded");
        }
        synchronized (lock) {
            for (ArrayDeque<Frame> q : queues) {
                q.clear();
            }
            assemblies.clear();
        }
    }

    public boolean isFrontStreamPlaying() {
        return SystemClock.elapsedRealtime() - lastFrontFrame < PLAYING_TIMEOUT_MS;
    }

    public boolean isRearStreamPlaying() {
        return SystemClock.elapsedRealtime() - lastRearFrame < PLAYING_TIMEOUT_MS;
    }

    private void close() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        // The port is free only once the receiving thread has left receive().
        if (receiver != null) {
            try {
                receiver.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                packet.setLength(buf.length);
                socket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
                break;
            }
            if (!TextUtils.isEmpty(remoteIp) && !remoteIp.equals(packet.getAddress().getHostAddress())) {
                continue;
            }
            if (remotePort > 0 && remotePort != packet.getPort()) {
                continue;
            }
            if (packet.getLength() > HEADER_LEN) {
                onFragment(buf, packet.getLength());
            }
        }
    }

    private void onFragment(byte[] buf, int len) {
        int type = buf[0] & 0xff;
        int channel = buf[1] & 0xff;
        int seq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        int index = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff);
        int count = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
        if (count == 0 || index >= count || channel > rtsChannels) {
            return;
        }
        byte[] payload = new byte[len - HEADER_LEN];
        System.arraycopy(buf, HEADER_LEN, payload, 0, payload.length);
        byte[] whole;
        synchronized (lock) {
            int key = (type << 8) | channel;
            Assembly a = assemblies.get(key);
            if (a == null || a.seq != seq || a.parts.length != count) {
                a = new Assembly();
                a.seq = seq;
                a.parts = new byte[count][];
                assemblies.put(key, a);
            }
            if (a.parts[index] == null) {
                a.parts[index] = payload;
                a.received++;
            }
            if (a.received < count) {
                return;
            }
            assemblies.remove(key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : a.parts) {
                out.write(part, 0, part.length);
            }
            whole = out.toByteArray();
        }
        int kind = type == 1 ? AUDIO : type == 3 ? PHOTO : VIDEO;
        if (kind == VIDEO) {
            if (channel == 2) {
                lastRearFrame = SystemClock.elapsedRealtime();
            } else {
                lastFrontFrame = SystemClock.elapsedRealtime();
            }
        }
        synchronized (lock) {
            ArrayDeque<Frame> q = queues[kind];
            if (q.size() >= queueMax[kind]) {
                q.pollFirst();
            }
            q.addLast(new Frame(type, channel, whole));
            lock.notifyAll();
        }
    }

    private void deliver() {
        while (running) {
            Frame frame = null;
            synchronized (lock) {
                for (ArrayDeque<Frame> q : queues) {
                    frame = q.pollFirst();
                    if (frame != null) {
                        break;
                    }
                }
                if (frame == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            OnRTStreamListener l = listener;
            if (l == null) {
                continue;
            }
            if (frame.type == 1) {
                l.onAudio(frame.data);
            } else if (frame.type == 3) {
                l.onPhoto(frame.data);
            } else {
                l.onVideo(frame.data, frame.type, frame.channel);
            }
        }
    }
}
