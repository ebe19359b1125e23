// Drone stand-in: reads the phone's flight frames (the app's ProtocolOfRx and ProtocolOfHY) and
// prints the channels and flags whenever they change, or a frame whose sum is wrong.
package drone;

class Sticks {

    private final Drone drone;
    private String last = "";
    private volatile int throttle = 0x80;

    Sticks(Drone drone) {
        this.drone = drone;
    }

    int throttle() {
        return throttle;
    }

    /**
     * Rx: 66 R P T Y flag1 sum1 99 [data data flag2 sum2 A5], sum1 = XOR of R..flag1, sum2 = XOR of
     * data..flag2. HY: 66 14 R P T Y flag1 flag2 d3..d10 sum 99, sum = XOR of R..d10. A single 00
     * is the idle frame sent before any stick or command is on.
     */
    void decode(byte[] b, int n) {
        String state;
        if (n == 1 && b[0] == 0) {
            state = "idle (00)";
        } else if (n == 20 && b[0] == 0x66 && b[1] == 0x14 && (b[19] & 0xFF) == 0x99) {
            if (xor(b, 2, 18) != b[18]) {
                report("HY frame with a bad sum: " + hex(b, n));
                return;
            }
            state = channels(b, 2) + String.format(" flag1=%02X flag2=%02X", b[6] & 0xFF, b[7] & 0xFF)
                    + flags(b[6], HY_FLAG1) + flags(b[7], HY_FLAG2) + " speed " + HY_SPEED[(b[7] >> 2) & 3] + " (HY)";
        } else if ((n == 13 || n == 8) && b[0] == 0x66 && (b[7] & 0xFF) == 0x99) {
            if (xor(b, 1, 6) != b[6] || (n == 13 && xor(b, 8, 11) != b[11])) {
                report("Rx frame with a bad sum: " + hex(b, n));
                return;
            }
            state = channels(b, 1) + String.format(" flag1=%02X", b[5] & 0xFF) + flags(b[5], RX_FLAG1)
                    + (n == 13 ? String.format(" flag2=%02X data=%02X%02X", b[10] & 0xFF, b[9] & 0xFF, b[8] & 0xFF)
                    + flags(b[10], RX_FLAG2) + " speed " + RX_SPEED[(b[10] >> 2) & 3] + " (Rx)" : " (Rx 8)");
        } else {
            report("unknown frame: " + hex(b, n));
            return;
        }
        if (!state.equals(last)) {
            last = state;
            drone.print("sticks " + state);
        }
    }

    // names of the flag bits, bit 0 first, as the app's ProtocolOfRx and ProtocolOfHY set them
    private static final String[] RX_FLAG1 = {"take-off", "land", "stop", "flip", "headless", "headless-old", "light", "calibrate"};
    private static final String[] RX_FLAG2 = {"return-home", null, null, null, "palm-follow", "follow", null, null};
    private static final String[] HY_FLAG1 = {"take-off/land", "stop", "calibrate", "flip", null, "light", null, null};
    private static final String[] HY_FLAG2 = {"headless", "hold", null, null, null, "palm-follow", "camera-up", "camera-down"};
    // speed level of flag2 bits 2-3 (value 0..3)
    private static final String[] RX_SPEED = {"-", "1", "0", "2"};
    private static final String[] HY_SPEED = {"0", "1", "2", "-"};

    private static String flags(byte flag, String[] names) {
        StringBuilder set = new StringBuilder();
        for (int bit = 0; bit < 8; bit++) {
            if ((flag & (1 << bit)) != 0 && names[bit] != null) {
                set.append(set.length() == 0 ? " [" : " ").append(names[bit]);
            }
        }
        return set.length() == 0 ? "" : set.append(']').toString();
    }

    private String channels(byte[] b, int at) {
        throttle = b[at + 2] & 0xFF;
        return String.format("R=%02X P=%02X T=%02X Y=%02X", b[at] & 0xFF, b[at + 1] & 0xFF, b[at + 2] & 0xFF, b[at + 3] & 0xFF);
    }

    private void report(String line) {
        if (!line.equals(last)) {
            last = line;
            drone.print(line);
        }
    }

    static byte xor(byte[] b, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= b[i];
        }
        return sum;
    }

    static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(String.format("%02X", b[i] & 0xFF));
        }
        return s.toString();
    }
}
