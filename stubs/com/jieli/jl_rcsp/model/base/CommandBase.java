// Stand-in for the JieLi RCSP SDK class (not served by any registry): an RCSP command, sent or received, with its
// raw payloads. Subclasses give typed views of them.
package com.jieli.jl_rcsp.model.base;

public class CommandBase {
    private final int id;
    private final boolean hasResponse;
    private int opCodeSn = -1;
    private int status;
    private boolean isResponse;
    private byte[] paramData;
    private byte[] responseData;

    public CommandBase(int id, boolean hasResponse) {
        this(id, new byte[0], hasResponse);
    }

    public CommandBase(int id, byte[] paramData, boolean hasResponse) {
        this.id = id;
        this.paramData = paramData;
        this.hasResponse = hasResponse;
    }

    public int getId() {
        return id;
    }

    public boolean isHasResponse() {
        return hasResponse;
    }

    /**
     * -1 until the command is sent or while it was built here and never sent.
     */
    public int getOpCodeSn() {
        return opCodeSn;
    }

    public void setOpCodeSn(int opCodeSn) {
        this.opCodeSn = opCodeSn;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True once the device's response to this command has arrived.
     */
    public boolean isResponseCmd() {
        return isResponse;
    }

    /**
     * Payload of the command frame.
     */
    public byte[] getParamData() {
        return paramData;
    }

    public void setParamData(byte[] data) {
        paramData = data;
    }

    /**
     * Payload of the response frame.
     */
    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] data) {
        responseData = data;
        isResponse = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommandBase that = (CommandBase) o;
        return id == that.id && opCodeSn == that.opCodeSn && isResponse == that.isResponse;
    }

    @Override
    public int hashCode() {
        return (id << 9) | (opCodeSn & 0xFF) << 1 | (isResponse ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", sn=" + opCodeSn + ", status=" + status
                + ", isResponse=" + isResponse + '}';
    }
}
