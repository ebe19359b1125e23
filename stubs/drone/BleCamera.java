// Bluetooth camera stand-in, type 3 (the camera board the app pairs with over Bluetooth LE): the
// peripheral behind the phone's Bluetooth (the start wires it to Robolectric's Bluetooth shadows).
// It advertises under its name, offers the data service (the phone writes ae01, it notifies on
// ae02, both under ae00) and speaks RCSP in the framing of the SDK stand-in
// (stubs/com/jieli/jl_rcsp, BasePacket: FE DC BA, flag, op, length, body, EF): target info (0x03),
// streaming control (0x37: its two cameras, start, stop, lost frames) with its JPEG pictures in the
// stream packets of StreamingData, custom commands (0xF0) carrying the app's CC 5A 01 82 frames
// (sticks, description request, flip) and the file push (0xE0 start, 0xE1 block, 0xE2 end) of
// firmware, which it checks. The device description comes from stubs/drone/ble.json. It prints
// one line for each thing it receives or does.
package drone;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleCamera extends Drone {

    public static final UUID SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int OP_TARGET_INFO = 0x03, OP_STREAMING = 0x37, OP_CUSTOM = 0xF0;
    private static final int OP_FILE_START = 0xE0, OP_FILE_DATA = 0xE1, OP_FILE_END = 0xE2;
    /** A notification carries the link's MTU (247, which the phone's stack agrees on) less the ATT header. */
    static final int NOTIFY_SIZE = 244;
    /** Largest stream packet, header included. */
    private static final int PACKET_SIZE = 2048;
    private static final int STREAM_HEAD = 24;
    private static final int FLASH_SIZE = 2 * 1024 * 1024;
    private static final int WIDTH = 640, HEIGHT = 480, FPS = 10;

    /** The phone's end of the link: hands a notification to the phone, or loses the link. */
    public interface Link {
        void notify(byte[] value);

        void drop();
    }

    private final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Link link;
    private BluetoothGattService service;

    /** The session index the phone streams under, -1 while it streams nothing; the camera streamed (0 front, 1 rear). */
    private volatile int streamIndex = -1, streamCamera;
    private volatile int packetSize = PACKET_SIZE;

    /** The file being pushed: its type (0 firmware), name, size and CRC as announced, and what came so far. */
    private int fileType, fileSize, fileCrc;
    private String fileName;
    private ByteArrayOutputStream file;

    BleCamera(String host, String description, boolean echo) {
        super(host, description.replaceAll("\\s*([{}\\[\\]:,])\\s*", "$1"), echo);
    }

    public String name() {
        return describe("ble_name");
    }

    public String address() {
        return describe("ble_address");
    }

    @Override
    protected void open() {
        thread("rcsp", this::receive);
        thread("stream", this::stream);
        print("advertising as " + name() + " (" + address() + ")");
    }

    @Override
    protected void close() {
        Link current = link;
        if (current != null) {
            current.drop();
        }
    }

    /** It advertises while no phone holds the link and it is not silent. */
    public boolean advertising() {
        return link == null && !silent();
    }

    /** Its GATT data service: the write characteristic and the notify one with its configuration descriptor. */
    public synchronized BluetoothGattService service() {
        if (service == null) {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
        }
        return service;
    }

    public void connected(Link link) {
        synchronized (received) {
            received.reset();
        }
        writes.clear();
        this.link = link;
        print("phone connected");
    }

    public void disconnected() {
        if (link != null) {
            link = null;
            streamIndex = -1;
            print("phone disconnected");
        }
    }

    /** What the phone wrote on the write characteristic (a piece of an RCSP frame). */
    public void onWrite(byte[] value) {
        if (value != null && !silent()) {
            writes.add(value.clone());
        }
    }

    /** "drop" also loses the link: the camera is out of reach for a few seconds, then advertises again. */
    @Override
    public void command(String word) {
        super.command(word);
        Link current = link;
        if ("drop".equals(word) && current != null) {
            current.drop();
        }
    }

    private void receive() {
        while (running) {
            byte[] value;
            try {
                value = writes.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (value == null) {
                continue;
            }
            byte[] frame;
            synchronized (received) {
                received.write(value, 0, value.length);
            }
            while ((frame = nextFrame()) != null) {
                onFrame(frame);
            }
        }
    }

    /**
     * Cuts the next whole RCSP frame out of what the phone wrote; bytes before a frame's start, or
     * a start whose end mark is missing, are skipped. Null while no whole frame is there.
     */
    byte[] nextFrame() {
        synchronized (received) {
            byte[] b = received.toByteArray();
            int start = 0;
            byte[] frame = null;
            while (b.length - start >= 3) {
                if ((b[start] & 0xFF) != 0xFE || (b[start + 1] & 0xFF) != 0xDC || (b[start + 2] & 0xFF) != 0xBA) {
                    start++;
                    continue;
                }
                if (b.length - start < 7) {
                    break;
                }
                int end = start + 7 + (((b[start + 5] & 0xFF) << 8) | (b[start + 6] & 0xFF));
                if (end >= b.length) {
                    break;
                }
                if ((b[end] & 0xFF) != 0xEF) {
                    print("frame without its end mark: " + Sticks.hex(Arrays.copyOfRange(b, start, end + 1), end + 1 - start));
                    start++;
                    continue;
                }
                frame = Arrays.copyOfRange(b, start, end + 1);
                start = end + 1;
                break;
            }
            received.reset();
            received.write(b, start, b.length - start);
            return frame;
        }
    }

    /** Flag bit 7: a command (else an answer); bit 6: the sender waits for an answer. A command's body is sn, payload. */
    private void onFrame(byte[] frame) {
        boolean command = (frame[3] & 0x80) != 0, waits = (frame[3] & 0x40) != 0;
        int op = frame[4] & 0xFF;
        if (!command || frame.length < 9) {
            return;
        }
        int sn = frame[7] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 8, frame.length - 1);
        switch (op) {
            case OP_TARGET_INFO:
                print("target info read");
                // flags (bit 1: two firmware areas), expand mode 0, configuration version 0, its sections:
                // basic 00 00, system 00 00, expand 00 10 (bit 4 of the second byte: streaming)
                answer(op, sn, 0, new byte[]{0x02, 0, 0, 0, 0, 0, 0, 0, 0x10});
                break;
            case OP_STREAMING:
                streaming(sn, waits, payload);
                break;
            case OP_CUSTOM:
                answer(op, sn, 0, custom(payload));
                break;
            case OP_FILE_START:
            case OP_FILE_DATA:
            case OP_FILE_END:
                answer(op, sn, filePush(op, payload), new byte[0]);
                break;
            default:
                print(String.format("unknown command %02X", op));
                if (waits) {
                    answer(op, sn, 1, new byte[0]);
                }
                break;
        }
    }

    /** Streaming control, by its first payload byte: 0 cameras, 1 start, 2 stop, 3 a frame the phone lost. */
    private void streaming(int sn, boolean waits, byte[] p) {
        int sub = p.length > 0 ? p[0] & 0xFF : -1;
        if (sub == 0) {
            print("cameras read: front and rear, " + WIDTH + "x" + HEIGHT + " JPEG");
            // count, then each camera: type 2, index, number, payload length 4, width, height
            ByteBuffer answer = ByteBuffer.allocate(2 + 2 * 8).put((byte) 0).put((byte) 2);
            for (int number = 0; number < 2; number++) {
                answer.put((byte) 2).put((byte) 0).put((byte) number).put((byte) 4).putShort((short) WIDTH).putShort((short) HEIGHT);
            }
            answer(OP_STREAMING, sn, 0, answer.array());
        } else if (sub == 1 && p.length >= 5) {
            int mtu = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF), count = p[4] & 0xFF;
            packetSize = Math.min(Math.max(mtu, STREAM_HEAD + 1), PACKET_SIZE);
            ByteArrayOutputStream results = new ByteArrayOutputStream();
            int pos = 5;
            for (int i = 0; i < count && pos + 4 <= p.length; i++) {
                int type = p[pos] & 0xFF, index = p[pos + 1] & 0xFF, number = p[pos + 2] & 0xFF, len = p[pos + 3] & 0xFF;
                byte[] param = Arrays.copyOfRange(p, pos + 4, Math.min(p.length, pos + 4 + len));
                pos += 4 + len;
                int code = startCode(type, number, param);
                if (code == 0) {
                    streamCamera = number;
                    streamIndex = index;
                    print("stream started: camera " + (number == 0 ? "front" : "rear") + " (session " + index + "), "
                            + WIDTH + "x" + HEIGHT + " JPEG, " + FPS + " fps");
                } else {
                    print("stream refused: camera " + number + ", code " + code);
                }
                results.write(new byte[]{(byte) type, (byte) index, (byte) code, 0}, 0, 4);
            }
            byte[] r = results.toByteArray();
            ByteBuffer answer = ByteBuffer.allocate(5 + r.length).put((byte) 1).put(p[1])
                    .putShort((short) packetSize).put((byte) (r.length / 4)).put(r);
            answer(OP_STREAMING, sn, 0, answer.array());
        } else if (sub == 2 && p.length >= 2) {
            int status = 1;
            for (int i = 0; i < (p[1] & 0xFF) && i + 2 < p.length; i++) {
                if ((p[i + 2] & 0xFF) == streamIndex) {
                    print("stream stopped (session " + streamIndex + ")");
                    streamIndex = -1;
                    status = 0;
                }
            }
            answer(OP_STREAMING, sn, status, new byte[]{2});
        } else if (sub == 3 && p.length >= 5) {
            print("phone lost frame " + (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) + " (reason " + p[4] + ")");
            if (waits) {
                answer(OP_STREAMING, sn, 0, new byte[]{3});
            }
        } else if (waits) {
            answer(OP_STREAMING, sn, 1, new byte[0]);
        }
    }

    /** 0 when it can stream that: one of its two cameras, JPEG (codec 0) at its one size; 1 while it streams; else 2. */
    private int startCode(int type, int number, byte[] param) {
        if (streamIndex >= 0) {
            return 1;
        }
        if (type != 2 || number > 1 || param.length < 6 || param[0] != 0) {
            return 2;
        }
        ByteBuffer size = ByteBuffer.wrap(param, 2, 4);
        return size.getShort() == WIDTH && size.getShort() == HEIGHT ? 0 : 2;
    }

    /** A custom command's payload: the app's CC 5A 01 82 frame (length, function, payload, XOR sum). Returns the answer. */
    private byte[] custom(byte[] b) {
        int n = b.length;
        if (n < 7 || (b[0] & 0xFF) != 0xCC || b[1] != 0x5A || b[2] != 0x01 || (b[3] & 0xFF) != 0x82) {
            print("custom command " + Sticks.hex(b, n));
            return new byte[0];
        }
        int payload = (b[4] & 0xFF) - 2;
        if (payload < 0 || 7 + payload > n) {
            print("short command frame " + Sticks.hex(b, n));
            return new byte[0];
        }
        if ((byte) (0x82 ^ 0x01 ^ Sticks.xor(b, 4, 6 + payload)) != b[6 + payload]) {
            print("command frame with a bad sum: " + Sticks.hex(b, n));
            return new byte[0];
        }
        int function = b[5] & 0xFF;
        switch (function) {
            case 0xFF:
                onSticks(Arrays.copyOfRange(b, 6, 6 + payload), payload);
                return new byte[0];
            case 0x45:
                byte[] answer = descriptionFrame();
                print("description requested: sent " + (answer.length - 12) + " bytes");
                return answer;
            case 0x41:
                flipped = !flipped;
                print("picture " + (flipped ? "flipped" : "upright"));
                return new byte[0];
            default:
                print(String.format("command %02X, payload %s", function, Sticks.hex(Arrays.copyOfRange(b, 6, 6 + payload), payload)));
                return new byte[0];
        }
    }

    /**
     * The description in the long frame: CC 5A 01 82 FF 45, three zero bytes, the frame's length
     * from byte 5 on (low byte first), the text, XOR sum.
     */
    private byte[] descriptionFrame() {
        byte[] text = description.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[12 + text.length];
        f[0] = (byte) 0xCC;
        f[1] = 0x5A;
        f[2] = 0x01;
        f[3] = (byte) 0x82;
        f[4] = (byte) 0xFF;
        f[5] = 0x45;
        f[9] = (byte) (f.length - 5);
        f[10] = (byte) ((f.length - 5) >> 8);
        System.arraycopy(text, 0, f, 11, text.length);
        f[f.length - 1] = (byte) (0x82 ^ 0x01 ^ Sticks.xor(f, 4, f.length - 1));
        return f;
    }

    /**
     * The file push: start (type, size (4), CRC16 (2), name), blocks (offset (4), bytes) in order,
     * end. Returns the status: 0 taken; 1 no push running; 2 a size it cannot take (empty, or more
     * than its flash); 3 a block out of place; 4 the file came incomplete or its CRC does not match.
     */
    private int filePush(int op, byte[] p) {
        if (op == OP_FILE_START) {
            if (p.length < 7) {
                return 2;
            }
            fileType = p[0] & 0xFF;
            fileSize = ByteBuffer.wrap(p, 1, 4).getInt();
            fileCrc = ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
            fileName = new String(p, 7, p.length - 7, StandardCharsets.UTF_8);
            String what = (fileType == 0 ? "firmware " : "resource ") + fileName;
            if (fileSize <= 0 || fileSize > FLASH_SIZE) {
                file = null;
                print(what + " refused: " + fileSize + " bytes, its flash takes 1 to " + FLASH_SIZE);
                return 2;
            }
            file = new ByteArrayOutputStream();
            print(what + " coming: " + fileSize + " bytes, CRC " + String.format("%04X", fileCrc));
            return 0;
        }
        if (file == null) {
            return 1;
        }
        if (op == OP_FILE_DATA) {
            int offset = p.length < 4 ? -1 : ByteBuffer.wrap(p, 0, 4).getInt();
            if (offset != file.size() || file.size() + p.length - 4 > fileSize) {
                print("block at " + offset + " out of place (have " + file.size() + " of " + fileSize + ")");
                file = null;
                return 3;
            }
            int before = file.size() * 4 / fileSize;
            file.write(p, 4, p.length - 4);
            int quarters = file.size() * 4 / fileSize;
            if (quarters > before) {
                print("received " + quarters * 25 + "% of " + fileName);
            }
            return 0;
        }
        byte[] data = file.toByteArray();
        file = null;
        int crc = crc16(data);
        if (data.length != fileSize || crc != fileCrc) {
            print(fileName + " rejected: " + data.length + " of " + fileSize + " bytes, CRC "
                    + String.format("%04X", crc) + " where " + String.format("%04X", fileCrc) + " was announced");
            return 4;
        }
        print(fileName + " accepted: " + data.length + " bytes, CRC ok" + (fileType == 0 ? ", firmware installed" : ""));
        return 0;
    }

    private int commandSn;

    /** A frame to the app as a custom command of the camera's own (body: sn, frame), no answer awaited. */
    @Override
    protected void sendToPhone(byte[] data) {
        byte[] body = new byte[1 + data.length];
        body[0] = (byte) commandSn++;
        System.arraycopy(data, 0, body, 1, data.length);
        send(frame(true, false, OP_CUSTOM, body));
    }

    private void answer(int op, int sn, int status, byte[] payload) {
        byte[] body = new byte[2 + payload.length];
        body[0] = (byte) status;
        body[1] = (byte) sn;
        System.arraycopy(payload, 0, body, 2, payload.length);
        send(frame(false, false, op, body));
    }

    /** An RCSP frame: FE DC BA, flag, op, body length (2, high byte first), body, EF. */
    public static byte[] frame(boolean command, boolean waits, int op, byte[] body) {
        byte[] f = new byte[8 + body.length];
        f[0] = (byte) 0xFE;
        f[1] = (byte) 0xDC;
        f[2] = (byte) 0xBA;
        f[3] = (byte) ((command ? 0x80 : 0) | (waits ? 0x40 : 0));
        f[4] = (byte) op;
        f[5] = (byte) (body.length >> 8);
        f[6] = (byte) body.length;
        System.arraycopy(body, 0, f, 7, body.length);
        f[f.length - 1] = (byte) 0xEF;
        return f;
    }

    private void stream() {
        int frame = 0, seq = 0;
        long begun = System.currentTimeMillis();
        while (running) {
            long started = System.currentTimeMillis();
            int index = streamIndex;
            if (index >= 0 && link != null && !silent()) {
                try {
                    byte[] jpeg = picture(WIDTH, HEIGHT, streamCamera, frame++, flipped);
                    for (byte[] packet : packets(index, seq++ & 0xFFFF, (int) (started - begun), jpeg, packetSize)) {
                        send(packet);
                    }
                } catch (java.io.IOException e) {
                    print("picture failed: " + e);
                }
            }
            sleep(Math.max(5, 1000 / FPS - (System.currentTimeMillis() - started)));
        }
    }

    /**
     * One frame in stream packets of at most size bytes: AB CD, session index, data type 3 (a
     * whole frame), seq (2), flags (bit 0: last packet), offset (4), frame size (4), timestamp (4),
     * CRC16 of the frame (2), payload length (2), sum of header bytes 2..22, payload.
     */
    public static java.util.List<byte[]> packets(int index, int seq, int timestamp, byte[] data, int size) {
        java.util.List<byte[]> packets = new java.util.ArrayList<>();
        int crc = crc16(data), room = size - STREAM_HEAD;
        for (int offset = 0; offset < data.length; offset += room) {
            int len = Math.min(room, data.length - offset);
            ByteBuffer p = ByteBuffer.allocate(STREAM_HEAD + len);
            p.put((byte) 0xAB).put((byte) 0xCD).put((byte) index).put((byte) 3).putShort((short) seq)
                    .put((byte) (offset + len == data.length ? 1 : 0)).putInt(offset).putInt(data.length).putInt(timestamp)
                    .putShort((short) crc).putShort((short) len);
            byte[] b = p.array();
            int sum = 0;
            for (int i = 2; i < STREAM_HEAD - 1; i++) {
                sum += b[i] & 0xFF;
            }
            b[STREAM_HEAD - 1] = (byte) sum;
            System.arraycopy(data, offset, b, STREAM_HEAD, len);
            packets.add(b);
        }
        return packets;
    }

    /** CRC-16/CCITT: polynomial 0x1021, first bit the highest, starting from 0. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Notifies bytes in pieces of a notification's size, while the phone has notifications on;
     * one frame or packet at a time, so that pieces of two never mix.
     */
    private synchronized void send(byte[] data) {
        Link current = link;
        BluetoothGattDescriptor cccd = service().getCharacteristic(NOTIFY).getDescriptor(CCCD);
        if (current == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int offset = 0; offset < data.length; offset += NOTIFY_SIZE) {
            current.notify(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + NOTIFY_SIZE)));
        }
    }
}
