// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): UUID helpers.
package com.jieli.bluetooth_connect.util;

import java.util.UUID;

public class UuidUtil {

    public static boolean equalUUID(UUID uuid1, UUID uuid2) {
        return uuid1 != null && uuid1.equals(uuid2);
    }

    /**
     * The 16-bit short form of a Bluetooth base UUID, e.g. "1101" for the SPP UUID.
     */
    public static String read16BitUUID(UUID uuid) {
        if (uuid == null) return "null";
        return String.format("%04x", (int) ((uuid.getMostSignificantBits() >>> 32) & 0xFFFF));
    }
}
