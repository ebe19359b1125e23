// Drone stand-in, type 1 (JieLi DV drone): the CTP session on TCP 3333 in the framing of the SDK
// stand-in (stubs/com/jieli/lib/dv/control/DeviceClient: one JSON object a line), its files on
// HTTP 8080 (dev_desc.txt and what it keeps), the live JPEG stream in the packets that
// stubs/com/jieli/lib/dv/control/player/RealtimeStream reads (UDP to the phone's 2224/2225 for net
// mode 1, TCP 2229 for net mode 0), and the stick channel on UDP 3456 with telemetry back.
// Camera side: PHOTO_CTRL takes a full-size photo of the current camera into a file it serves on
// HTTP 8080 (its path in the reply's desc), VIDEO_CTRL starts and stops its SD recording (the state
// in the reply's status, also reported on access), the rear camera streams a picture of another
// colour, the second (portrait) stream and the fixed picture-in-picture stream (front and rear in
// one picture, CHG_FIX swaps them) are answered, and FLIGHT_FLIP turns its picture upside down.
package drone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Four threads share the device state: the CTP session thread reads one JSON request a line and
 * passes it to handle, which answers through send on the writer of the latest connection; the
 * stream thread reads camera, streamKind, the stream size, fps and flipped from volatile fields
 * and sends each frame through sendFrame, as UDP datagrams to 2224 (camera 0) or 2225 (camera 1),
 * or as one TCP packet to the accepted 2229 client when netMode is "0"; the telemetry thread
 * clears camera when no CTP line has come for 3000 ms; the stick thread's last sender becomes the
 * address sendToPhone uses. Nothing streams until a CTP connection has set phone and an OPEN_
 * request has set camera, and the HTTP handler serves the photos takePhoto stores in files.
 */
class DvDrone extends Drone {

    private static final int CTP_PORT = 3333, HTTP_PORT = 8080, STICK_PORT = 3456, TCP_STREAM_PORT = 2229;
    private static final int CHUNK = 8000, KEEP_ALIVE_TIMEOUT = 3000;

    private ServerSocket ctpServer;
    private HttpServer httpServer;
    private DatagramSocket stickSocket;
    private ServerSocket streamServer;
    private volatile Writer client;
    private volatile Socket ctpSocket;
    private volatile InetAddress phone;
    private volatile boolean refuse = Boolean.parseBoolean(System.getProperty("drone.refuse", "false"));

    // AP and identity
    private volatile String ssid, pwd;

    // live stream: camera 0 front, 1 rear, -1 none
    private volatile int camera = -1;
    private volatile int streamWidth = 640, streamHeight = 480, fps = 15;
    private volatile Socket streamClient;
    /** When the app was last heard on CTP; after the keep-alive timeout it counts as gone. */
    private volatile long lastHeard;
    /** Keep-alives are printed once, until the app is gone. */
    private volatile boolean keepAlive;
    /** Recording on its SD card. */
    private volatile boolean recording;

    // camera side: the frame the stream is at, photos kept on the SD card (path -> JPEG), the
    // stream's kind ("" the camera's own, "second" portrait, "fix" PiP, "fix-swapped")
    private volatile int frameNumber;
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile String streamKind = "";

    DvDrone(String host, String description, boolean echo) {
        super(host, description, echo);
        ssid = describe("ap_ssid");
        pwd = describe("ap_pwd");
    }

    @Override
    public String ssid() {
        return ssid;
    }

    @Override
    protected void open() throws IOException {
        ctpServer = new ServerSocket();
        ctpServer.setReuseAddress(true);
        ctpServer.bind(new InetSocketAddress(host, CTP_PORT));
        thread("ctp", this::acceptCtp);
        httpServer = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
        httpServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "/dev_desc.txt".equals(path) ? description.getBytes(StandardCharsets.UTF_8) : files.get(path);
            print("http GET " + path + (body == null ? " -> 404" : " -> " + body.length + " bytes"));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        httpServer.start();
        stickSocket = udp(STICK_PORT);
        thread("sticks", this::receiveSticks);
        thread("stream", this::stream);
        thread("telemetry", this::reportTelemetry);
        if ("0".equals(describe("netMode"))) {
            streamServer = new ServerSocket();
            streamServer.setReuseAddress(true);
            streamServer.bind(new InetSocketAddress(host, TCP_STREAM_PORT));
            thread("stream-tcp", this::acceptStream);
        }
    }

    @Override
    protected void close() {
        closeQuietly(ctpServer);
        closeQuietly(streamServer);
        closeQuietly(streamClient);
        if (stickSocket != null) {
            stickSocket.close();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }

    @Override
    public void command(String word) {
        if ("refuse".equals(word) || "allow".equals(word)) {
            refuse = "refuse".equals(word);
            print("access will be " + (refuse ? "refused" : "allowed"));
        } else {
            super.command(word);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- CTP ----

    private void acceptCtp() {
        while (running) {
            Socket socket;
            try {
                socket = ctpServer.accept();
            } catch (IOException e) {
                return;
            }
            print("ctp connection from " + socket.getRemoteSocketAddress());
            thread("ctp-session", () -> session(socket));
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            ctpSocket = s;
            phone = s.getInetAddress();
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            client = out;
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (silent()) {
                    continue;
                }
                lastHeard = System.currentTimeMillis();
                try {
                    handle(JsonParser.parseString(line).getAsJsonObject());
                } catch (RuntimeException e) {
                    print("ctp: not a CTP message: " + line);
                }
            }
        } catch (IOException ignored) {
        }
        print("ctp connection closed");
        client = null;
        camera = -1;
    }

    private void handle(JsonObject request) {
        String topic = request.get("topic").getAsString();
        String operation = request.has("operation") ? request.get("operation").getAsString() : "";
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        if (!"CTP_KEEP_ALIVE".equals(topic)) {
            print("ctp " + operation + " " + topic + (params.size() > 0 ? " " + params : ""));
        } else if (!keepAlive) {
            print("ctp keep-alives from the app");
        }
        keepAlive = "CTP_KEEP_ALIVE".equals(topic) || keepAlive;
        switch (topic) {
            case "APP_ACCESS":
                if (refuse) {
                    send(topic, 1, null);
                    print("access refused");
                    return;
                }
                send(topic, 0, params("type", describe("product_type")));
                send("KEEP_ALIVE_INTERVAL", 0, params("timeout", String.valueOf(KEEP_ALIVE_TIMEOUT)));
                send("SD_STATUS", 0, params("online", describe("sd_online")));
                send("AP_SSID_INFO", 0, params("ssid", ssid, "pwd", pwd));
                send("VIDEO_CTRL", 0, params("status", recording ? "1" : "0"));
                // a rear camera when the description counts two
                send("PULL_VIDEO_STATUS", 0, params("status", "2".equals(describe("camera_num")) ? "1" : "0"));
                print("access allowed");
                break;
            case "CTP_KEEP_ALIVE":
                send(topic, 0, null);
                break;
            case "UOM_INFO":
                send(topic, 0, params("udidsn_code", describe("udidsn_code"), "product_name", describe("product_name"),
                        "product_mode", describe("product_mode"), "uommaker_id", describe("uommaker_id"),
                        "uomuser_id", describe("uomuser_id")));
                break;
            case "AP_SSID_INFO":
                if (params.has("ssid")) {
                    ssid = params.get("ssid").getAsString();
                }
                if (params.has("pwd")) {
                    pwd = params.get("pwd").getAsString();
                }
                print("AP now " + ssid + " / " + pwd);
                send(topic, 0, params("ssid", ssid, "pwd", pwd));
                if (params.has("status") && "1".equals(params.get("status").getAsString())) {
                    // "effect now": its Wi-Fi starts again with the new account, the link drops
                    Socket link = ctpSocket;
                    thread("ap-restart", () -> {
                        sleep(1000);
                        print("Wi-Fi restarts with the new password");
                        apRestart = true;
                        closeQuietly(link);
                    });
                }
                break;
            case "OPEN_RT_STREAM":
            case "OPEN_PULL_RT_STREAM":
                streamKind = "";
                openStream("OPEN_RT_STREAM".equals(topic) ? 0 : 1, topic, params);
                break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                if (camera >= 0) {
                    print("stream stopped (camera " + camera + ")");
                }
                camera = -1;
                streamKind = "";
                send(topic, 0, params("status", "1"));
                break;
            case "VIDEO_CTRL":
                recording = params.has("status") ? "1".equals(params.get("status").getAsString()) : recording;
                print(recording ? "recording on the SD card" : "recording stopped");
                send(topic, 0, params("status", recording ? "1" : "0", "path", "/DCIM/VIDEO"));
                break;
            case "FORWARD_MEDIA_FILES_LIST":
            case "BEHIND_MEDIA_FILES_LIST":
                send(topic, 0, params("type", "0"));
                break;
            case "PHOTO_CTRL":
                takePhoto();
                break;
            case "OPEN_SECOND_RT_STREAM":
                if ("0".equals(describe("second_stream"))) {
                    send(topic, 17, null);
                    print("second stream refused (error 17): no second camera");
                    return;
                }
                streamKind = "second";
                openStream(0, topic, params);
                break;
            case "OPEN_FIX_RT_STREAM":
                streamKind = "fix";
                openStream(0, topic, params);
                break;
            case "CHG_FIX_RT_STREAM":
                streamKind = "fix".equals(streamKind) ? "fix-swapped" : "fix";
                print("picture-in-picture: " + ("fix".equals(streamKind) ? "front" : "rear") + " camera large");
                send(topic, 0, params);
                break;
            case "CLOSE_SECOND_RT_STREAM":
            case "CLOSE_FIX_RT_STREAM":
                if ("GET".equals(operation)) {
                    // the app asks whether picture-in-picture is there: error 6 when it is not
                    send(topic, "1".equals(describe("pip_state")) ? 0 : 6, params("status", "0"));
                    return;
                }
                if (camera >= 0) {
                    print("stream stopped (" + streamKind + ")");
                }
                camera = -1;
                streamKind = "";
                send(topic, 0, params("status", "1"));
                break;
            case "FLIGHT_FLIP":
                if (params.has("FLIP_VALUE")) {
                    flipped = "1".equals(params.get("FLIP_VALUE").getAsString());
                    print("picture " + (flipped ? "flipped" : "upright"));
                }
                send(topic, 0, params("fsd", flipped ? "1" : "0"));
                break;
            default:
                // settings and controls: the device takes the values and confirms them
                send(topic, 0, params);
                break;
        }
    }

    private void openStream(int cam, String topic, JsonObject params) {
        int w = intParam(params, "w", 640), h = intParam(params, "h", 480), rate = intParam(params, "fps", 15);
        // the stand-in's sensor: JPEG only, at most 1280x720 and 15 frames a second
        streamWidth = Math.min(w, 1280);
        streamHeight = Math.min(h, 720);
        fps = rate <= 0 ? 15 : Math.min(rate, 15);
        send(topic, 0, params("format", "0", "w", String.valueOf(streamWidth), "h", String.valueOf(streamHeight),
                "fps", String.valueOf(fps), "rate", "8000"));
        camera = cam;
        print("stream started: camera " + cam + ", " + streamWidth + "x" + streamHeight + " JPEG at " + fps + " fps, "
                + ("0".equals(describe("netMode")) ? "TCP " + TCP_STREAM_PORT : "UDP to the phone's " + (cam == 0 ? 2224 : 2225)));
    }

    /** A photo of the current camera at 1920x1080 into /DCIM/PHOTO on its card, announced in PHOTO_CTRL. */
    private void takePhoto() {
        int cam = Math.max(camera, 0);
        String name = String.format("IMG_%04d.JPG", files.size() + 1);
        String path = "/DCIM/PHOTO/" + name;
        try {
            byte[] jpeg = streamKind.startsWith("fix") ? kindPicture(1920, 1080, frameNumber) : picture(1920, 1080, cam, frameNumber, flipped);
            files.put(path, jpeg);
            JsonObject desc = params("name", name, "path", path, "size", String.valueOf(jpeg.length), "cameraType", String.valueOf(cam));
            send("PHOTO_CTRL", 0, params("desc", desc.toString()));
            print("photo taken: " + path + " (" + jpeg.length + " bytes, camera " + cam + ", frame " + frameNumber + ")");
        } catch (IOException e) {
            send("PHOTO_CTRL", 1, null);
            print("photo failed: " + e);
        }
    }

    /**
     * The second camera's portrait picture, or the picture-in-picture: one camera fills it and the
     * other is inset at a quarter size in its top right corner.
     */
    private byte[] kindPicture(int width, int height, int frame) throws IOException {
        if ("second".equals(streamKind)) {
            return picture(width, height, 2, frame, flipped);
        }
        int large = "fix".equals(streamKind) ? 0 : 1;
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture(width, height, large, frame, flipped)));
        java.awt.image.BufferedImage inset = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(picture(width / 4, height / 4, 1 - large, frame, flipped)));
        java.awt.Graphics2D g = image.createGraphics();
        g.drawImage(inset, width - width / 4 - 8, 8, null);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static int intParam(JsonObject params, String key, int fallback) {
        try {
            return params.has(key) ? Integer.parseInt(params.get(key).getAsString()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JsonObject params(String... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            object.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    private void send(String topic, int errorType, JsonObject params) {
        JsonObject message = new JsonObject();
        message.addProperty("topic", topic);
        message.addProperty("operation", "NOTIFY");
        message.addProperty("errorType", errorType);
        if (params != null) {
            JsonObject strings = new JsonObject();
            for (Map.Entry<String, JsonElement> e : params.entrySet()) {
                strings.addProperty(e.getKey(), e.getValue().getAsString());
            }
            message.add("params", strings);
        }
        Writer out = client;
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                out.write(message + "\n");
                out.flush();
            }
        } catch (IOException e) {
            print("ctp send failed: " + e.getMessage());
        }
    }

    // ---- live stream ----

    private void acceptStream() {
        while (running) {
            try {
                Socket socket = streamServer.accept();
                closeQuietly(streamClient);
                streamClient = socket;
                print("stream connection from " + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void stream() {
        int sequence = 0;
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(host, 0))) {
            while (running) {
                long started = System.currentTimeMillis();
                int cam = camera;
                InetAddress to = phone;
                if (cam >= 0 && to != null && !silent()) {
                    frameNumber = sequence;
                    byte[] jpeg = streamKind.isEmpty() ? picture(streamWidth, streamHeight, cam, sequence, flipped)
                            : kindPicture(streamWidth, streamHeight, sequence);
                    sendFrame(out, new InetSocketAddress(to, cam == 0 ? 2224 : 2225), cam, sequence++, jpeg, started);
                }
                sleep(Math.max(5, 1000 / fps - (System.currentTimeMillis() - started)));
            }
        } catch (IOException e) {
            if (running) {
                print("stream failed: " + e);
            }
        }
    }

    /** Packets of an 18-byte header (type 2 JPEG, channel, sequence, length, offset, time) and a chunk. */
    private void sendFrame(DatagramSocket out, SocketAddress to, int cam, int sequence, byte[] jpeg, long time) throws IOException {
        if ("0".equals(describe("netMode"))) {
            Socket socket = streamClient;
            if (socket != null) {
                try {
                    socket.getOutputStream().write(packet(cam, sequence, jpeg, 0, jpeg.length, time));
                } catch (IOException e) {
                    closeQuietly(socket);
                    streamClient = null;
                }
            }
            return;
        }
        for (int offset = 0; offset < jpeg.length; offset += CHUNK) {
            byte[] packet = packet(cam, sequence, jpeg, offset, Math.min(CHUNK, jpeg.length - offset), time);
            out.send(new DatagramPacket(packet, packet.length, to));
        }
    }

    private static byte[] packet(int cam, int sequence, byte[] jpeg, int offset, int length, long time) {
        ByteBuffer packet = ByteBuffer.allocate(18 + length);
        packet.put((byte) 2).put((byte) cam).putInt(sequence).putInt(jpeg.length).putInt(offset).putInt((int) time);
        packet.put(jpeg, offset, length);
        return packet.array();
    }

    // ---- sticks and telemetry ----

    private volatile SocketAddress stickPeer;

    @Override
    protected void sendToPhone(byte[] frame) {
        SocketAddress to = stickPeer;
        if (to != null) {
            try {
                stickSocket.send(new DatagramPacket(frame, frame.length, to));
            } catch (IOException e) {
                print("send failed: " + e.getMessage());
            }
        }
    }

    private void receiveSticks() {
        byte[] buf = new byte[256];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                stickSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (silent()) {
                continue;
            }
            if (stickPeer == null) {
                print("stick channel from " + packet.getSocketAddress());
            }
            stickPeer = packet.getSocketAddress();
            onSticks(buf, packet.getLength());
        }
    }

    private void reportTelemetry() {
        while (running) {
            sleep(500);
            fly(0.5);
            if (camera >= 0 && System.currentTimeMillis() - lastHeard > KEEP_ALIVE_TIMEOUT) {
                camera = -1;
                keepAlive = false;
                print("app not heard for " + KEEP_ALIVE_TIMEOUT + " ms: stream stopped");
            }
            if (!silent()) {
                sendToPhone(telemetry());
                byte[] remoteId = remoteId();
                if (remoteId != null) {
                    sendToPhone(remoteId);
                }
            }
        }
    }
}
