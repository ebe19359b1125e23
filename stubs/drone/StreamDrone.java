// Drone stand-in, type 0 (the legacy stream drone behind the JieLi stream SDK): text commands on
// UDP 3333 in the frames of the app's UdpClientImpl ("CTP:" id, command, parameter length, each
// four digits and a space, then the parameters split by spaces), answered in the same frame with
// the result first; and the live picture as JPEG frames to the phone's UDP 2224 in the fragments
// that stubs/com/jieli/lib/stream/tools/AVPlayer reads (type, channel, sequence, index, count).
// It has one sensor on the front channel: size 1 is the front camera at 1280x720, size 0 the VGA
// (rear) camera at 640x480; it has no rear stream and keeps its "card" state in memory.
package drone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

class StreamDrone extends Drone {

    private static final int COMMAND_PORT = 3333, VIDEO_PORT = 2224, PIECE = 1400;
    /** Microseconds between frames, as the stream open reply gives them: 15 frames a second. */
    private static final int FRAME_INTERVAL = 66666;

    private DatagramSocket socket;
    private volatile SocketAddress phone;
    private volatile boolean streaming;
    /** The stream size: 1 front camera 1280x720, 0 VGA camera 640x480. */
    private volatile int size = 1;
    private volatile int brightness = 4;
    // device mode 0001 ("0" video, "1" photo), recording state 0027, photos on its card
    private volatile String mode = "0";
    private volatile boolean recording;
    private int photos;

    StreamDrone(String host, String description, boolean echo) {
        super(host, description, echo);
    }

    @Override
    protected void open() throws IOException {
        socket = udp(COMMAND_PORT);
        thread("commands", this::receive);
        thread("stream", this::stream);
    }

    @Override
    protected void close() {
        if (socket != null) {
            socket.close();
        }
    }

    private void receive() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (silent()) {
                continue;
            }
            if (phone == null) {
                print("phone at " + packet.getSocketAddress());
            }
            phone = packet.getSocketAddress();
            String text = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (text.length() < 19 || !text.startsWith("CTP:")) {
                print("not a command: " + text);
                continue;
            }
            String id = text.substring(4, 8), cmd = text.substring(9, 13);
            String params = text.substring(19).trim();
            onCommand(id, cmd, params.isEmpty() ? new String[0] : params.split(" "));
        }
    }

    /** One command; no parameters asks for the state of cmd. */
    void onCommand(String id, String cmd, String[] p) {
        boolean ask = p.length == 0;
        String reply;
        switch (cmd) {
            case "0139":
                byte[] frame = new byte[p.length > 0 ? p[0].length() / 2 : 0];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) Integer.parseInt(p[0].substring(2 * i, 2 * i + 2), 16);
                }
                if (frame.length > 0) {
                    onSticks(frame, frame.length);
                }
                return;
            case "0050":
                if (!ask) {
                    size = "0".equals(arg(p, 1)) ? 0 : 1;
                    if (!streaming) {
                        print("stream started: " + (size == 1 ? "front camera 1280x720" : "VGA camera 640x480")
                                + " JPEG to the phone's " + VIDEO_PORT);
                    }
                    streaming = true;
                    sendFrame();
                }
                reply = "0 5 " + size + " " + (size == 1 ? "1280 720 " : "640 480 ") + brightness + " " + FRAME_INTERVAL;
                break;
            case "0051":
                if (streaming) {
                    print("stream stopped");
                }
                streaming = false;
                reply = "0";
                break;
            case "0061":
                reply = "-1";
                break;
            case "0057":
                if (!ask) {
                    brightness = Integer.parseInt(p[0]);
                }
                reply = String.valueOf(brightness);
                break;
            case "3100":
                if (!ask) {
                    flipped = "1".equals(p[0]);
                }
                reply = flipped ? "1" : "0";
                break;
            case "0001":
                if (!ask) {
                    mode = p[0];
                }
                reply = mode;
                break;
            case "0027":
                reply = recording ? "1" : "0";
                break;
            case "0013":
                reply = String.format(Locale.US, "0 IMG_%04d.JPG", ++photos);
                break;
            case "0014":
            case "0015":
                recording = "0014".equals(cmd);
                reply = recording ? "1" : "0";
                answer(id, "0027", reply);
                break;
            case "0054":
                reply = "0 0";
                break;
            default:
                reply = "0";
                break;
        }
        print((ask ? "asked " + cmd : "command " + cmd + " " + String.join(" ", p)) + " -> " + reply);
        answer(id, cmd, reply);
    }

    private static String arg(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    /** A frame of its own to the phone, where its replies go. */
    @Override
    protected void sendToPhone(byte[] frame) {
        SocketAddress to = phone;
        if (to != null) {
            try {
                socket.send(new DatagramPacket(frame, frame.length, to));
            } catch (IOException e) {
                print("send failed: " + e.getMessage());
            }
        }
    }

    /** A reply in the command frame: "CTP:" id, command, parameter length, parameters. */
    private void answer(String id, String cmd, String params) {
        SocketAddress to = phone;
        if (to == null) {
            return;
        }
        byte[] data = String.format(Locale.US, "CTP:%s %s %04d %s", id, cmd, params.length(), params)
                .getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            print("send failed: " + e.getMessage());
        }
    }

    private int sequence;

    private void stream() {
        while (running) {
            long started = System.currentTimeMillis();
            if (streaming && !silent()) {
                sendFrame();
            }
            sleep(Math.max(5, FRAME_INTERVAL / 1000 - (System.currentTimeMillis() - started)));
        }
    }

    /**
     * One picture in fragments of an 8-byte header (type 2 front video, channel 1, sequence,
     * index, count, big-endian) and up to PIECE bytes of the JPEG.
     */
    private synchronized void sendFrame() {
        SocketAddress to = phone;
        if (to == null) {
            return;
        }
        try {
            int seq = sequence++ & 0xFFFF;
            byte[] jpeg = size == 1 ? picture(1280, 720, 0, seq, flipped) : picture(640, 480, 1, seq, flipped);
            int count = (jpeg.length + PIECE - 1) / PIECE;
            for (int i = 0; i < count; i++) {
                int length = Math.min(PIECE, jpeg.length - i * PIECE);
                byte[] packet = Arrays.copyOf(new byte[]{2, 1, (byte) (seq >> 8), (byte) seq,
                        (byte) (i >> 8), (byte) i, (byte) (count >> 8), (byte) count}, 8 + length);
                System.arraycopy(jpeg, i * PIECE, packet, 8, length);
                socket.send(new DatagramPacket(packet, packet.length,
                        new InetSocketAddress(((InetSocketAddress) to).getAddress(), VIDEO_PORT)));
            }
        } catch (IOException e) {
            print("picture failed: " + e);
        }
    }
}
