// Cloud stand-in: plays the https services that the app's code names (the firmware check and its
// files, the vendor's registration mapping, upload and query calls, the real-name registration
// API and page, the remote-ID receiver, the fly-zone sources) on an address of this machine; the
// app's cloud address setting (rxdrone.cloud.url) points there, and requests keep their paths, by
// which it tells the services apart. It is no part of the app: the start (AppStart) and the tests
// start it, and it can also run alone:
//   java -cp target/classes:<nanohttpd, gson and bcprov jars> cloud.Cloud [data dir] [host]
// It works from what it receives and from its data files; a file in the data directory a run gives
// takes the place of the default beside this file (stubs/cloud/): registry.json (makers and
// products with their registration), firmware/ (firmware files named by their version, such as
// QZ.1.0.4.M8.bin), rx_area.txt (the vendor's zone file) and airspaces.json (zones for the
// position asked). It prints one line for each request.
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class Cloud extends NanoHTTPD {

    /** The address the stand-in takes on this machine, beside the drone's 127.0.0.2. */
    public static final String DEFAULT_HOST = "127.0.0.3";
    static final File DEFAULTS = new File("stubs/cloud");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final File dir;
    private final boolean echo;
    private final List<String> lines = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** What the stand-in handed out per company id: producer id -> SM4 key (hex), upload id -> upload key. */
    private final Map<String, String> sm4Keys = new HashMap<>(), uploadKeys = new HashMap<>();
    /** Activation tokens given by reportActiveStateFactory: token -> serial. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Remote-ID reports received with a good signature. */
    private final List<byte[]> reports = new ArrayList<>();
    /** What the vendor's upload call was last given for each serial. */
    private final Map<String, Map<String, String>> uploads = new HashMap<>();
    private JsonObject registry;
    /** Set by the word "corrupt": the next firmware download arrives with one byte changed. */
    private volatile boolean corrupt;

    Cloud(String host, File dir, boolean echo) throws IOException {
        super(host, 0);
        this.dir = dir;
        this.echo = echo;
        registry = JsonParser.parseString(new String(Files.readAllBytes(file("registry.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts the cloud on host, on a free port, with the data files of dir (null: the defaults). */
    public static Cloud start(String host, File dir) throws IOException {
        return start(host, dir, false);
    }

    private static Cloud start(String host, File dir, boolean echo) throws IOException {
        Cloud cloud = new Cloud(host, dir, echo);
        cloud.start(SOCKET_READ_TIMEOUT, true);
        cloud.print("cloud on " + cloud.url() + ", data " + (dir == null ? DEFAULTS : dir + " over " + DEFAULTS));
        return cloud;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 1 ? args[1] : DEFAULT_HOST, args.length > 0 ? new File(args[0]) : null, true);
        Thread.currentThread().join();
    }

    /** The base address, for the app's cloud address setting. */
    public String url() {
        return "http://" + getHostname() + ":" + getListeningPort();
    }

    /** "corrupt": the next firmware file served has one byte changed, as a damaged transfer would. */
    public void command(String word) {
        if ("corrupt".equals(word)) {
            corrupt = true;
            print("the next firmware download will arrive damaged");
        } else {
            print("unknown command " + word);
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

    /** The remote-ID reports received so far, each as the body the app sent. */
    public synchronized List<byte[]> reports() {
        return new ArrayList<>(reports);
    }

    /** The parameters the vendor's upload call last got for a serial, or null. */
    public synchronized Map<String, String> upload(String serial) {
        return uploads.get(serial);
    }

    private void print(String line) {
        if (echo) {
            System.out.println("cloud: " + line);
        }
        synchronized (lines) {
            lines.add(line);
        }
    }

    /** A data file: the run's own when its directory holds it, else the default. */
    File file(String name) {
        File own = dir == null ? null : new File(dir, name);
        return own != null && own.exists() ? own : new File(DEFAULTS, name);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String path = session.getUri();
        try {
            byte[] body = body(session);
            Map<String, String> form = "GET".equals(session.getMethod().name())
                    ? query(session.getQueryParameterString()) : query(new String(body, StandardCharsets.UTF_8));
            Answer answer;
            if (path.endsWith("/device_service/checkFirmware")) {
                answer = checkFirmware(form, "http://" + session.getHeaders().get("host"));
            } else if (path.startsWith("/firmware/")) {
                answer = firmware(path.substring("/firmware/".length()));
            } else if (path.endsWith("/uom/getMappingId")) {
                answer = mapping(form.get("company_code"));
            } else if (path.endsWith("/uom/upload")) {
                uploads.put(form.get("serial_number"), form);
                answer = new Answer(json("code", 1, "msg", "ok"), "kept " + form.get("serial_number") + " as " + form.get("status"));
            } else if (path.endsWith("/uom/query")) {
                answer = vendorQuery(form.get("serial_number"));
            } else if (path.contains("/openapi/")) {
                answer = registration(path, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if (path.startsWith("/#/uav-regist-show/")) {
                answer = page(path.substring("/#/uav-regist-show/".length()));
            } else if (path.endsWith("/ridData")) {
                answer = remoteId(session.getHeaders(), body);
            } else if (path.endsWith("/flyzone/rx_area.txt")) {
                byte[] zones = Files.readAllBytes(file("rx_area.txt").toPath());
                answer = new Answer(newFixedLengthResponse(Response.Status.OK, "text/plain",
                        new ByteArrayInputStream(zones), zones.length), zones.length + " bytes of zones");
            } else if (path.endsWith("/api/airspaces")) {
                answer = airspaces(form);
            } else {
                answer = new Answer(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such service"), "404");
            }
            print(session.getMethod() + " " + path + " -> " + answer.line);
            return answer.response;
        } catch (Exception e) {
            print(session.getMethod() + " " + path + " -> 500 " + e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    /** A reply and the line it prints. */
    private static final class Answer {
        final Response response;
        final String line;

        Answer(Response response, String line) {
            this.response = response;
            this.line = line;
        }

        Answer(JsonObject json, String line) {
            this(newFixedLengthResponse(Response.Status.OK, "application/json", json.toString()), line);
        }
    }

    // ---- firmware ----

    /**
     * Compares the version the app posts (chip.x.y.model) with the firmware files of the same chip
     * and model and answers with the newest one that is newer, with its size, MD5 and SHA-256.
     */
    private Answer checkFirmware(Map<String, String> form, String base) throws Exception {
        String version = form.get("firmware_version");
        if (version == null) {
            return new Answer(json("code", 0, "msg", "firmware_version missing"), "no version");
        }
        File newest = null;
        File[] files = file("firmware").listFiles();
        for (File f : files == null ? new File[0] : files) {
            String v = versionOf(f.getName());
            if (sameProduct(v, version) && compareVersions(v, version) > 0
                    && (newest == null || compareVersions(v, versionOf(newest.getName())) > 0)) {
                newest = f;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("hasUpdate", newest != null);
        if (newest == null) {
            data.addProperty("firmwareVersion", version);
            return new Answer(json("code", 1, "msg", "ok", "data", data), version + " is the newest");
        }
        byte[] bytes = Files.readAllBytes(newest.toPath());
        data.addProperty("firmwareVersion", versionOf(newest.getName()));
        data.addProperty("fileName", newest.getName());
        data.addProperty("fileSize", bytes.length);
        data.addProperty("md5", hex(MessageDigest.getInstance("MD5").digest(bytes)));
        data.addProperty("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        data.addProperty("downloadUrl", base + "/firmware/" + newest.getName());
        return new Answer(json("code", 1, "msg", "ok", "data", data),
                version + " -> update " + newest.getName() + " (" + bytes.length + " bytes)");
    }

    private Answer firmware(String name) throws IOException {
        File f = new File(file("firmware"), name);
        if (name.contains("/") || !f.isFile()) {
            return new Answer(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such file"), "404");
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        boolean damaged = corrupt && bytes.length > 0;
        if (damaged) {
            corrupt = false;
            bytes[bytes.length / 2] ^= 0x5A;
        }
        return new Answer(newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                new ByteArrayInputStream(bytes), bytes.length), bytes.length + " bytes" + (damaged ? ", one byte damaged" : ""));
    }

    /** A firmware file's version: its name without the extension. */
    static String versionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Same chip (first part) and model (last part). */
    static boolean sameProduct(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        return x[0].equals(y[0]) && x[x.length - 1].equals(y[y.length - 1]);
    }

    /** Part by part, numbers as numbers and other parts as text; a version with more parts is newer. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    // ---- registration ----

    /** The vendor's mapping of a company code: its producer id, the SM4 key and the upload credentials. */
    private Answer mapping(String company) {
        if (company == null || !registry.getAsJsonObject("makers").has(company)) {
            return new Answer(json("code", 0, "msg", "unknown company"), "unknown company " + company);
        }
        String producer = "P-" + company;
        String key = sm4Keys.computeIfAbsent(producer, p -> hex(randomBytes(16)));
        String uploadId = "U-" + company;
        String uploadKey = uploadKeys.computeIfAbsent(uploadId, u -> hex(randomBytes(16)));
        JsonObject data = new JsonObject();
        data.addProperty("producer_id", producer);
        // handed out in the dashed form of a UUID, as the app expects
        data.addProperty("key_id", key.replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        data.addProperty("upload_id", uploadId);
        data.addProperty("upload_key", uploadKey);
        return new Answer(json("code", 1, "msg", "ok", "data", data), "company " + company + " is " + producer);
    }

    /**
     * The registration API: the envelope {id, body} carries the request encrypted with the key
     * handed out to id. Verify answers 0 for a registered product and 1 for one that is not;
     * the activation report gives a token, and cancelling with it ends the registration.
     */
    private Answer registration(String path, JsonObject envelope) {
        String id = envelope.has("id") ? envelope.get("id").getAsString() : "";
        String key = sm4Keys.get(id);
        if (key == null) {
            return new Answer(json("code", 401, "msg", "unknown id"), "unknown id " + id);
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(sm4Decrypt(envelope.get("body").getAsString(), key)).getAsJsonObject();
        } catch (Exception e) {
            return new Answer(json("code", 400, "msg", "body cannot be decrypted"), "body not decrypted with " + id + "'s key");
        }
        String serial = request.has("UPIC_MSN") ? request.get("UPIC_MSN").getAsString()
                : request.has("SN") ? request.get("SN").getAsString() : tokens.get(string(request, "TOKEN"));
        JsonObject product = product(serial);
        if (path.contains("/verifyRegister")) {
            boolean registered = product != null && product.get("registered").getAsBoolean();
            return new Answer(json("code", 200, "msg", "ok", "body", json("name", "UPIC_MSN", "value", registered ? "0" : "1")),
                    serial + (registered ? " registered" : " not registered"));
        }
        if (product == null) {
            return new Answer(json("code", 404, "msg", "unknown product"), "unknown product " + serial);
        }
        if (path.endsWith("/reportActiveStateFactory")) {
            String token = hex(randomBytes(8));
            tokens.put(token, serial);
            product.addProperty("active", string(request, "STATE"));
            return new Answer(json("code", 200, "msg", "ok", "body", json("token", token)), serial + " active state " + string(request, "STATE"));
        }
        if (path.endsWith("/cancelRegisterFactory")) {
            product.addProperty("registered", false);
            return new Answer(json("code", 200, "msg", "ok", "body", json("name", "TOKEN", "value", "0")),
                    serial + " registration cancelled: " + string(request, "REASON"));
        }
        return new Answer(json("code", 404, "msg", "no such call"), "no such call");
    }

    /** The vendor's record of a serial: where its registration page is and its state. */
    private Answer vendorQuery(String serial) {
        JsonObject product = product(serial);
        if (product == null) {
            return new Answer(json("code", 0, "msg", "unknown product"), "unknown product " + serial);
        }
        boolean registered = product.get("registered").getAsBoolean();
        JsonObject data = json("url", "https://uom.caac.gov.cn/#/uav-regist-show/" + serial,
                "status", registered ? "正常" : "注销", "registration_mark", registered ? string(product, "mark") : "");
        return new Answer(json("code", 1, "msg", "ok", "data", data), serial + (registered ? " registered" : " not registered"));
    }

    /** The registration page of a serial, with its labels in Chinese and English as the real page shows them. */
    private Answer page(String serial) {
        JsonObject p = product(serial);
        StringBuilder html = new StringBuilder("<html><body><h1>民用无人驾驶航空器登记信息 Registration Information</h1>");
        String line;
        if (p == null || !p.has("mark")) {
            html.append("<p>未找到登记信息 No Registration Found</p>");
            line = serial + ": not found";
        } else if (!p.get("registered").getAsBoolean()) {
            html.append("<p>此无人机已注销 This Drone Has Been Logged Out</p>");
            line = serial + ": logged out";
        } else {
            String[][] rows = {
                    {"登记标志", "Registration Marks", string(p, "mark")},
                    {"2.航空器型号和制造人", "Manufacturer And Manufacturer's Designation Of Aircraft",
                            string(p, "model") + " / " + registry.getAsJsonObject("makers").get(string(p, "maker")).getAsString()},
                    {"3.序号", "Serial No.", serial},
                    {"4.产品名称", "Aircraft Name", string(p, "name")},
                    {"5.空机重量", "Empty Weight", string(p, "empty_weight")},
                    {"6.最大起飞重量", "MTOW", string(p, "mtow")},
                    {"7.类型", "Type", string(p, "type")},
                    {"8.本证发给", "Issued To", string(p, "owner")},
                    {"9.联系手机", "Mobile Phone", string(p, "phone")},
                    {"10.状态", "Status", "正常"},
                    {"11.注册日期", "Date Of Registration", string(p, "date")}};
            for (String[] row : rows) {
                html.append("<p>").append(row[0]).append("</p><p>").append(row[1]).append(":</p><p>").append(row[2]).append("</p>");
            }
            line = serial + ": registered as " + string(p, "mark");
        }
        html.append("</body></html>");
        return new Answer(newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html.toString()), line);
    }

    private JsonObject product(String serial) {
        for (JsonElement e : registry.getAsJsonArray("products")) {
            if (e.getAsJsonObject().get("serial").getAsString().equals(serial)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- remote ID ----

    /** Keeps a report whose sign header is the HMAC-SM3, with the upload key of its appId, of the body in hex. */
    private Answer remoteId(Map<String, String> headers, byte[] body) {
        String key = uploadKeys.get(headers.get("appid"));
        String sign = headers.get("sign");
        if (key == null || sign == null || headers.get("orderid") == null) {
            return new Answer(json("code", "401", "msg", "unknown appId or missing headers"), "refused: appId " + headers.get("appid"));
        }
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] text = hex(body).toUpperCase().getBytes(StandardCharsets.UTF_8);
        mac.update(text, 0, text.length);
        byte[] expected = new byte[mac.getMacSize()];
        mac.doFinal(expected, 0);
        if (!hex(expected).equalsIgnoreCase(sign)) {
            return new Answer(json("code", "401", "msg", "sign mismatch"), "refused: bad sign");
        }
        reports.add(body);
        return new Answer(json("code", "200", "msg", "ok"), "report " + reports.size() + " kept: " + body.length
                + " bytes, order " + headers.get("orderid"));
    }

    // ---- fly zones ----

    /** The openAIP airspace query: the zones with a point within dist metres of pos, a page at a time. */
    private Answer airspaces(Map<String, String> q) throws IOException {
        String[] pos = q.getOrDefault("pos", "").split(",");
        if (pos.length != 2) {
            return new Answer(json("code", 400, "msg", "pos missing"), "no position");
        }
        double lat = Double.parseDouble(pos[0]), lng = Double.parseDouble(pos[1]);
        double dist = Double.parseDouble(q.getOrDefault("dist", "250000"));
        int page = Integer.parseInt(q.getOrDefault("page", "1")), limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        JsonArray near = new JsonArray();
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(file("airspaces.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement item : all.getAsJsonArray("items")) {
            if (within(item.getAsJsonObject().getAsJsonObject("geometry").get("coordinates"), lat, lng, dist)) {
                near.add(item);
            }
        }
        int pages = Math.max(1, (near.size() + limit - 1) / limit);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(near.size(), page * limit); i++) {
            items.add(near.get(i));
        }
        return new Answer(json("limit", limit, "totalCount", near.size(), "totalPages", pages, "page", page, "items", items),
                items.size() + " of " + near.size() + " zones near " + lat + "," + lng + ", page " + page + "/" + pages);
    }

    /** Whether any [lng, lat] pair in the nested coordinates lies within dist metres of lat, lng. */
    static boolean within(JsonElement coordinates, double lat, double lng, double dist) {
        JsonArray a = coordinates.getAsJsonArray();
        if (a.size() > 0 && a.get(0).isJsonPrimitive()) {
            return metres(lat, lng, a.get(1).getAsDouble(), a.get(0).getAsDouble()) <= dist;
        }
        for (JsonElement e : a) {
            if (within(e, lat, lng, dist)) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.toRadians(lat2 - lat1), l = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(p / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(l / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- helpers ----

    private static byte[] body(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int n = length == null ? 0 : Integer.parseInt(length);
        byte[] body = new byte[n];
        InputStream in = session.getInputStream();
        for (int read = 0, r; read < n && (r = in.read(body, read, n - read)) > 0; read += r) {
            // reads until the whole body is in
        }
        return body;
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static String sm4Decrypt(String hexText, String hexKey) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BC);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decode(hexKey), "SM4"), new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(Hex.decode(hexText)), StandardCharsets.UTF_8);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        return Hex.toHexString(b);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A JSON object of key, value pairs (strings, numbers, booleans or JSON). */
    private static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : new Gson().toJsonTree(v));
        }
        return o;
    }
}
