// Stand-in for the JieLi RCSP SDK class (not served by any registry): one RCSP frame of this stand-in's own plain layout:
//   FE DC BA | flag | opCode | len (2 bytes, big-endian) | body (len bytes) | EF
//   flag bit 7: 1 = command, 0 = response; bit 6: 1 = the sender waits for a response
//   body of a command: sn, payload; body of a response: status, sn, payload
package com.jieli.jl_rcsp.model.base;

import java.io.ByteArrayOutputStream;

public class BasePacket {
    public static final byte[] PREFIX = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA};
    public static final int END = 0xEF;

    private final int type;
    private final int hasResponse;
    private final int opCode;
    private final int opCodeSn;
    private final int status;
    private final byte[] paramData;

    public BasePacket(int type, int hasResponse, int opCode, int opCodeSn, int status, byte[] paramData) {
        this.type = type;
        this.hasResponse = hasResponse;
        this.opCode = opCode;
        this.opCodeSn = opCodeSn;
        this.status = status;
        this.paramData = paramData == null ? new byte[0] : paramData;
    }

    /**
     * 1 for a command, 0 for a response.
     */
    public int getType() {
        return type;
    }

    public int getHasResponse() {
        return hasResponse;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getOpCodeSn() {
        return opCodeSn;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getParamData() {
        return paramData;
    }

    public byte[] toData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PREFIX, 0, PREFIX.length);
        out.write((type << 7) | (hasResponse << 6));
        out.write(opCode);
        int len = (type == 1 ? 1 : 2) + paramData.length;
        out.write(len >> 8);
        out.write(len);
        if (type == 0) out.write(status);
        out.write(opCodeSn);
        out.write(paramData, 0, paramData.length);
        out.write(END);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "BasePacket{type=" + type + ", hasResponse=" + hasResponse + ", opCode=" + opCode
                + ", sn=" + opCodeSn + ", status=" + status + ", len=" + paramData.length + '}';
    }
}
