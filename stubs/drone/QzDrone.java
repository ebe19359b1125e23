// Drone stand-in, type 2 (the clip-on camera board): commands on UDP 7080 in the app's frames
// (ProtocolOfQZ: CC 5A 01 82, length, function, payload, XOR sum) and the stick frames beside
// them; it answers the description request (0x45) and other reports to the phone's 7081, sends
// telemetry to the port the phone sends from and, once the stream is opened (0x36), JPEG frames
// to the phone's 7070 in the packets UDPClientVideo reads (frame number, index, count, piece).
package drone;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * One UDP socket on 7080 carries everything: receive keeps the last sender's address and port,
 * passes datagrams that start CC 5A 01 82 to onCommand, which checks the length byte and the XOR
 * sum before switching on the function byte, and hands any other datagram to onSticks. The stream
 * thread sends 640x480 JPEGs in 1400-byte pieces about every 66 ms while streaming is set, and
 * telemetry goes every 500 ms to the sender's port. Nothing goes out before a datagram has
 * arrived, because send drops everything while phone is null. The description is compacted in the
 * constructor and must fit 253 bytes so that its length plus 2 still fits the one length byte.
 */
class QzDrone extends Drone {

    private static final int COMMAND_PORT = 7080, REPORT_PORT = 7081, VIDEO_PORT = 7070;
    private static final int PIECE = 1400;

    private DatagramSocket socket;
    private volatile InetAddress phone;
    private volatile int phonePort;
    private volatile boolean streaming;
    private volatile int camera;

    QzDrone(String host, String description, boolean echo) {
        super(host, description.replaceAll("\\s*([{}\\[\\]:,])\\s*", "$1"), echo);
        if (this.description.getBytes(StandardCharsets.UTF_8).length > 253) {
            throw new IllegalArgumentException("a QZ description must fit one report (253 bytes)");
        }
    }

    @Override
    protected void open() throws IOException {
        socket = udp(COMMAND_PORT);
        thread("commands", this::receive);
        thread("stream", this::stream);
        thread("telemetry", this::reportTelemetry);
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
            phone = packet.getAddress();
            phonePort = packet.getPort();
            int n = packet.getLength();
            if (n >= 7 && (buf[0] & 0xFF) == 0xCC && buf[1] == 0x5A && buf[2] == 0x01 && (buf[3] & 0xFF) == 0x82) {
                onCommand(buf, n);
            } else {
                onSticks(buf, n);
            }
        }
    }

    private void onCommand(byte[] b, int n) {
        int payload = (b[4] & 0xFF) - 2;
        if (payload < 0 || 7 + payload > n) {
            print("short command frame " + Sticks.hex(b, n));
            return;
        }
        byte sum = (byte) (0x82 ^ b[4] ^ 0x01 ^ b[5] ^ Sticks.xor(b, 6, 6 + payload));
        if (sum != b[6 + payload]) {
            print("command frame with a bad sum: " + Sticks.hex(b, n));
            return;
        }
        int function = b[5] & 0xFF;
        switch (function) {
            case 0x45:
                print("description requested: sent " + description.length() + " bytes");
                report(REPORT_PORT, 0x45, description.getBytes(StandardCharsets.UTF_8));
                break;
            case 0x36:
            case 0x37:
                if (streaming != (function == 0x36)) {
                    streaming = function == 0x36;
                    print(streaming ? "stream started: camera " + camera + ", 640x480 JPEG to the phone's " + VIDEO_PORT
                            : "stream stopped");
                }
                break;
            case 0x38:
            case 0x39:
                // 0x38 selects the front camera, 0x39 (the app's switch) changes to the other one
                camera = function == 0x38 ? 0 : 1 - camera;
                print("camera " + (camera == 0 ? "front" : "rear"));
                break;
            case 0x41:
                flipped = !flipped;
                print("picture " + (flipped ? "flipped" : "upright"));
                break;
            case 0x40:
                String url = new String(b, 6, payload, StandardCharsets.UTF_8).replace("\0", "");
                thread("update", () -> update(url));
                break;
            case 0x46:
                print("restart requested: restarting");
                break;
            case 0xFF:
                byte[] control = new byte[payload];
                System.arraycopy(b, 6, control, 0, payload);
                onSticks(control, payload);
                break;
            default:
                print(String.format("command %02X, payload %s", function, Sticks.hex(java.util.Arrays.copyOfRange(b, 6, 6 + payload), payload)));
                break;
        }
    }

    /**
     * The update command (0x40) names the phone's firmware URL by its Wi-Fi address; the board
     * fetches it from the address the phone's packets come from (this machine's), keeping port
     * and path, trying for three seconds while the phone's server is not up yet, checks that the
     * whole file came, and reports 0x40 with status 0 (done) or 1.
     */
    private void update(String url) {
        print("update from " + url);
        int status = 1;
        try {
            URL named = new URL(url);
            HttpURLConnection connection = null;
            byte[] image = null;
            for (int attempt = 0; image == null; attempt++) {
                connection = (HttpURLConnection) new URL("http", phone.getHostAddress(),
                        named.getPort(), named.getFile()).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    image = in.readAllBytes();
                } catch (ConnectException e) {
                    if (attempt == 10) {
                        throw e;
                    }
                    sleep(300);
                }
            }
            long expected = connection.getContentLengthLong();
            boolean whole = image.length > 0 && (expected < 0 || expected == image.length);
            print("fetched " + image.length + " bytes from " + connection.getURL() + (whole ? ": firmware written" : ": incomplete"));
            status = whole ? 0 : 1;
        } catch (IOException e) {
            print("update failed: " + e);
        }
        report(REPORT_PORT, 0x40, new byte[]{1, (byte) status});
    }

    /** A report frame CC 5A 01 82, payload + 2, function, payload, XOR sum, to the phone's port. */
    private void report(int port, int function, byte[] payload) {
        byte[] frame = new byte[7 + payload.length];
        frame[0] = (byte) 0xCC;
        frame[1] = 0x5A;
        frame[2] = 0x01;
        frame[3] = (byte) 0x82;
        frame[4] = (byte) (payload.length + 2);
        frame[5] = (byte) function;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        frame[6 + payload.length] = (byte) (0x82 ^ frame[4] ^ 0x01 ^ frame[5] ^ Sticks.xor(payload, 0, payload.length));
        send(frame, port);
    }

    @Override
    protected void sendToPhone(byte[] frame) {
        send(frame, phonePort);
    }

    private void send(byte[] data, int port) {
        InetAddress to = phone;
        if (to == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(to, port)));
        } catch (IOException e) {
            print("send failed: " + e.getMessage());
        }
    }

    private void stream() {
        int frame = 0;
        while (running) {
            long started = System.currentTimeMillis();
            if (streaming && phone != null && !silent()) {
                try {
                    byte[] jpeg = picture(640, 480, camera, frame, flipped);
                    int count = (jpeg.length + PIECE - 1) / PIECE;
                    for (int i = 0; i < count; i++) {
                        int length = Math.min(PIECE, jpeg.length - i * PIECE);
                        byte[] packet = new byte[4 + length];
                        packet[0] = (byte) (frame >> 8);
                        packet[1] = (byte) frame;
                        packet[2] = (byte) i;
                        packet[3] = (byte) count;
                        System.arraycopy(jpeg, i * PIECE, packet, 4, length);
                        send(packet, VIDEO_PORT);
                    }
                    frame++;
                } catch (IOException e) {
                    print("picture failed: " + e);
                }
            }
            sleep(Math.max(5, 66 - (System.currentTimeMillis() - started)));
        }
    }

    private void reportTelemetry() {
        while (running) {
            sleep(500);
            fly(0.5);
            if (phone != null && !silent()) {
                sendToPhone(telemetry());
                byte[] remoteId = remoteId();
                if (remoteId != null) {
                    sendToPhone(remoteId);
                }
            }
        }
    }
}
