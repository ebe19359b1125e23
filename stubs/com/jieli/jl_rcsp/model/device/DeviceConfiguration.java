// Stand-in for the JieLi RCSP SDK class (not served by any registry): base of the device configurations; the type
// tells the families apart.
package com.jieli.jl_rcsp.model.device;

public abstract class DeviceConfiguration {
    private final int version;
    private final byte[] data;

    public DeviceConfiguration(int type, int version, byte[] data) {
        this.version = version;
        this.data = data;
    }

    public int getVersion() {
        return version;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Returns the number of bytes read.
     */
    public abstract int parsePayload(byte[] payload);
}
