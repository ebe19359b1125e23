// Stand-in for the JieLi RCSP SDK type (not served by any registry): the other device-configuration family that
// StreamingTransferImpl asks for streaming support. Devices of this stand-in report a WatchConfiguration instead.
package com.jieli.jl_rcsp.model;

public interface WatchConfigure {
    FunctionOption getFunctionOption();

    interface FunctionOption {
        boolean isSupportStreamingTransmission();
    }
}
