// Stand-in for the JieLi RCSP SDK class (not served by any registry): base of the device configurations; it keeps the
// version, each family parses its own payload.
package com.jieli.jl_rcsp.model.device;

public abstract class DeviceConfiguration {
    private final int version;

    public DeviceConfiguration(int type, int version, byte[] data) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the number of bytes read.
     */
    public abstract int parsePayload(byte[] payload);
}
