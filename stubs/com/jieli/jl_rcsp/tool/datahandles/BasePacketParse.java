// Stand-in for the JieLi RCSP SDK class (not served by any registry): cuts RCSP frames (layout in BasePacket) out of
// the bytes a device sends. The stream channel shares the link, so a chunk that does not start a frame while none
// is pending is not RCSP and is dropped.
package com.jieli.jl_rcsp.tool.datahandles;

import com.jieli.jl_rcsp.model.base.BasePacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class BasePacketParse {
    private static final int HEAD_LEN = 7;
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();

    public ArrayList<BasePacket> findPacketData(int mtu, byte[] data) {
        ArrayList<BasePacket> packets = new ArrayList<>();
        if (data == null || data.length == 0) return packets;
        if (cache.size() == 0 && indexOfPrefix(data, 0) != 0) return packets;
        cache.write(data, 0, data.length);
        byte[] buf = cache.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            int start = indexOfPrefix(buf, pos);
            if (start < 0) {
                pos = buf.length;
                break;
            }
            pos = start;
            if (buf.length - start < HEAD_LEN) break;
            int type = (buf[start + 3] >> 7) & 0x01;
            int len = ((buf[start + 5] & 0xFF) << 8) | (buf[start + 6] & 0xFF);
            // A length that cannot be right means the prefix was not a frame start: look further on.
            if (len < (type == 1 ? 1 : 2) || HEAD_LEN + len + 1 > mtu) {
                pos = start + 1;
                continue;
            }
            int end = start + HEAD_LEN + len;
            if (end >= buf.length) break;
            if ((buf[end] & 0xFF) != BasePacket.END) {
                pos = start + 1;
                continue;
            }
            int hasResponse = (buf[start + 3] >> 6) & 0x01;
            int opCode = buf[start + 4] & 0xFF;
            int body = start + HEAD_LEN;
            int status = type == 1 ? 0 : buf[body++] & 0xFF;
            int sn = buf[body++] & 0xFF;
            packets.add(new BasePacket(type, hasResponse, opCode, sn, status, Arrays.copyOfRange(buf, body, end)));
            pos = end + 1;
        }
        cache.reset();
        cache.write(buf, pos, buf.length - pos);
        return packets;
    }

    public void release() {
        cache.reset();
    }

    /**
     * Where the frame prefix starts at or after from; a prefix cut off at the end counts as found.
     */
    private static int indexOfPrefix(byte[] data, int from) {
        byte[] prefix = BasePacket.PREFIX;
        for (int i = from; i < data.length; i++) {
            int n = 0;
            while (n < prefix.length && i + n < data.length && data[i + n] == prefix[n]) n++;
            if (n == prefix.length || i + n == data.length) return i;
        }
        return -1;
    }
}
