// Drone stand-in: plays the drone (or camera board) that the app talks to over the drone's Wi-Fi,
// on an address of this machine (the app's device address setting, rxdrone.device.host, points
// there). It is no part of the app; the start (AppStart) and the tests start it, and it can also
// run alone:  java -cp target/classes:<gson jar> drone.Drone dv|qz [host] [description file]
// Types: "dv" the JieLi DV drone (DvDrone: CTP on TCP 3333, files on HTTP 8080, live JPEG stream,
// sticks on UDP 3456), "qz" the clip-on board (QzDrone: UDP 7080 commands and sticks, JPEG frames
// to the phone's 7070, reports to its 7081), "stream" the legacy drone (StreamDrone: text commands
// on UDP 3333, MJPEG to the phone's 2224), "ble" the Bluetooth camera (BleCamera, behind the
// phone's Bluetooth; it runs under the start only). The device description comes from a small JSON file
// (default stubs/drone/<type>.json). It prints one line for each thing it receives or does.
package drone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public abstract class Drone {

    /** The address the stand-in takes on this machine, apart from the phone's 127.0.0.1. */
    public static final String DEFAULT_HOST = "127.0.0.2";

    protected final String host;
    /** The device description text, as the device hands it to the app. */
    protected final String description;
    private final List<String> lines = new ArrayList<>();
    private final boolean echo;
    protected volatile boolean running = true;
    /** Until this time (System.currentTimeMillis) the drone is silent: it answers and sends nothing. */
    private volatile long silentUntil;

    /** Its Wi-Fi restarted (a new account): the phone has to join it again. */
    protected volatile boolean apRestart;

    /** Whether its Wi-Fi restarted since the last call. */
    public boolean takeApRestart() {
        boolean restarted = apRestart;
        apRestart = false;
        return restarted;
    }

    /** The video button's state: pressed once to start, again to stop. */
    private boolean videoButton;

    // what it knows of itself
    protected volatile double height;
    protected volatile double voltage = 4.10;
    protected volatile boolean flipped;
    private final Sticks sticks = new Sticks(this);

    protected Drone(String host, String description, boolean echo) {
        this.host = host;
        this.description = description;
        this.echo = echo;
    }

    /** Starts a drone of the given type ("dv", "qz" or "ble") on host; desc null takes the default file. */
    public static Drone start(String type, String host, File desc) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return start(type, host, desc, false);
    }

    private static Drone start(String type, String host, File desc, boolean echo) throws IOException {
        if (desc == null) {
            desc = new File("stubs/drone/" + type + ".json");
        }
        String text = new String(Files.readAllBytes(desc.toPath()), StandardCharsets.UTF_8).trim();
        Drone drone;
        if ("dv".equals(type)) {
            drone = new DvDrone(host, text, echo);
        } else if ("qz".equals(type)) {
            drone = new QzDrone(host, text, echo);
        } else if ("stream".equals(type)) {
            drone = new StreamDrone(host, text, echo);
        } else if ("ble".equals(type)) {
            drone = new BleCamera(host, text, echo);
        } else {
            throw new IllegalArgumentException("unknown drone type " + type + " (dv, qz, stream, ble)");
        }
        drone.open();
        drone.print(type + " drone on " + host + ", description " + desc.getPath());
        return drone;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        start(args[0], args.length > 1 ? args[1] : DEFAULT_HOST, args.length > 2 ? new File(args[2]) : null, true);
        Thread.currentThread().join();
    }

    /** The SSID of the drone's Wi-Fi. */
    public String ssid() {
        return describe("ap_ssid");
    }

    protected abstract void open() throws IOException;

    protected abstract void close();

    /** A frame to the phone on the channel its sticks come from (reports, buttons). */
    protected abstract void sendToPhone(byte[] frame);

    public void stop() {
        running = false;
        close();
    }

    /**
     * Does what a run tells it: "drop" loses the link for a few seconds (it hears, answers and
     * sends nothing), then it comes back; "lowbat" lowers its battery below the warning level;
     * "photo" and "video" press the drone's (or its remote's) photo and video buttons.
     */
    public void command(String word) {
        if ("photo".equals(word) || "video".equals(word)) {
            // button frame the app reads (ProtocolBase.unpackData): 5A, length, 0, 0, button
            // (01 photo, 02 start video, 04 stop video)
            int button = "photo".equals(word) ? 0x01 : videoButton ? 0x04 : 0x02;
            videoButton = button == 0x02 || (videoButton && button == 0x01);
            sendToPhone(new byte[]{0x5A, 5, 0, 0, (byte) button});
            print(word + " button pressed: frame 5A05 0000 " + String.format("%02X", button));
        } else if ("drop".equals(word)) {
            silentUntil = System.currentTimeMillis() + 3500;
            print("link dropped for 3.5 s");
        } else if ("lowbat".equals(word)) {
            voltage = 3.45;
            print("battery low: " + voltage + " V");
        } else {
            print("unknown command " + word);
        }
    }

    protected boolean silent() {
        if (silentUntil == 0) {
            return false;
        }
        if (System.currentTimeMillis() < silentUntil) {
            return true;
        }
        silentUntil = 0;
        print("link back");
        return false;
    }

    protected void print(String line) {
        if (echo) {
            System.out.println("drone: " + line);
        }
        synchronized (lines) {
            lines.add(line);
        }
    }

    /** The lines printed since the last call. */
    public List<String> takeLines() {
        synchronized (lines) {
            List<String> taken = new ArrayList<>(lines);
            lines.clear();
            return taken;
        }
    }

    /** A stick frame or keep-alive from the phone; the decoded channels are printed as they change. */
    protected void onSticks(byte[] data, int length) {
        sticks.decode(data, length);
    }

    /**
     * Flight model of the stand-in, one step per telemetry report: the height follows the
     * throttle channel (0x80 holds it) and the battery runs down slowly.
     */
    protected void fly(double seconds) {
        int throttle = sticks.throttle();
        height = Math.max(0, height + (throttle - 0x80) / 128.0 * 2.0 * seconds);
        voltage = Math.max(3.3, voltage - 0.002 * seconds);
    }

    /**
     * Telemetry frame the app reads (ProtocolBase.unpackData): 0x66, length 15, flags, height in
     * tenths of a metre, status bits (0x08 low battery), six spare bytes, voltage in hundredths
     * (high byte first), XOR of bytes 2..12, 0x99.
     */
    protected byte[] telemetry() {
        byte[] frame = new byte[15];
        frame[0] = 0x66;
        frame[1] = 15;
        frame[3] = (byte) Math.min(255, Math.round(height * 10));
        frame[4] = (byte) (voltage < 3.6 ? 0x08 : 0);
        int volts = (int) Math.round(voltage * 100);
        frame[11] = (byte) (volts >> 8);
        frame[12] = (byte) volts;
        byte sum = 0;
        for (int i = 2; i < 13; i++) {
            sum ^= frame[i];
        }
        frame[13] = sum;
        frame[14] = (byte) 0x99;
        return frame;
    }

    private long lastRemoteId;

    /**
     * The drone's remote-ID report, once a second (null between): a frame the app hands to its
     * reporter (ProtocolBase.unpackData, 0x58): 0x58, 0xAF, length, the report, XOR of the bytes
     * from 0xAF on. The report is an identification message (FF 20, body length, three bytes of
     * field flags): the serial (20 bytes), the geometric height (half metres above -1000 m) and
     * the time in ms (6 bytes), numbers low byte first.
     */
    protected byte[] remoteId() {
        long now = System.currentTimeMillis();
        if (now - lastRemoteId < 1000) {
            return null;
        }
        if (lastRemoteId == 0) {
            print("remote-ID reports every second");
        }
        lastRemoteId = now;
        ByteBuffer report = ByteBuffer.allocate(34).order(ByteOrder.LITTLE_ENDIAN);
        // flags: field 1 (serial) in the first byte, 13 (height) in the second, 20 (time) in the third
        report.put((byte) 0xFF).put((byte) 0x20).put((byte) 28).put((byte) 0x81).put((byte) 0x05).put((byte) 0x04);
        byte[] serial = (describe("udidsn_code").isEmpty() ? ssid() : describe("udidsn_code")).getBytes(StandardCharsets.US_ASCII);
        byte[] field = new byte[20];
        System.arraycopy(serial, 0, field, Math.max(0, 20 - serial.length), Math.min(20, serial.length));
        report.put(field).putShort((short) Math.round((height + 1000) * 2));
        for (int i = 0; i < 6; i++) {
            report.put((byte) (now >> (8 * i)));
        }
        byte[] frame = new byte[4 + 34];
        frame[0] = 0x58;
        frame[1] = (byte) 0xAF;
        frame[2] = 34;
        System.arraycopy(report.array(), 0, frame, 3, 34);
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * One picture of the camera: a colour per camera, a block that moves from frame to frame and
     * the frame number in segments, upside down when flipped.
     */
    protected static byte[] picture(int width, int height, int camera, int frame, boolean flipped) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(camera == 0 ? new Color(20, 60, 140) : camera == 1 ? new Color(20, 120, 60) : new Color(120, 40, 120));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(230, 230, 230));
        g.fillRect(0, height * 3 / 4, width, height / 4);
        int size = height / 5;
        int x = (frame * width / 40) % (width - size);
        g.setColor(new Color(250, 200, 40));
        g.fillRect(x, height / 2 - size, size, size);
        drawNumber(g, frame, width / 20, height / 12, height / 8);
        g.dispose();
        if (flipped) {
            BufferedImage turned = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D t = turned.createGraphics();
            t.drawImage(image, 0, height, width, -height, null);
            t.dispose();
            image = turned;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // segments a..g of the digits 0-9, bit 0 = a
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private static void drawNumber(Graphics2D g, int number, int x, int y, int digitHeight) {
        String digits = String.valueOf(number);
        int w = digitHeight / 2, t = Math.max(2, digitHeight / 10), half = digitHeight / 2;
        g.setColor(Color.WHITE);
        for (int i = 0; i < digits.length(); i++) {
            int s = SEGMENTS[digits.charAt(i) - '0'];
            int left = x + i * (w + 2 * t);
            if ((s & 1) != 0) g.fillRect(left, y, w, t);
            if ((s & 2) != 0) g.fillRect(left + w - t, y, t, half);
            if ((s & 4) != 0) g.fillRect(left + w - t, y + half, t, half);
            if ((s & 8) != 0) g.fillRect(left, y + digitHeight - t, w, t);
            if ((s & 16) != 0) g.fillRect(left, y + half, t, half);
            if ((s & 32) != 0) g.fillRect(left, y, t, half);
            if ((s & 64) != 0) g.fillRect(left, y + half - t / 2, w, t);
        }
    }

    /** A UDP socket on this drone's address; the phone may hold the same port on its own address. */
    protected DatagramSocket udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        return socket;
    }

    /** A value of the description, "" when it has none (a flat JSON object of strings and numbers). */
    public String describe(String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(description);
        return m.find() ? m.group(1).trim() : "";
    }

    protected void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected Thread thread(String name, Runnable body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (RuntimeException e) {
                if (running) {
                    print(name + " failed: " + e);
                }
            }
        }, "drone-" + name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
