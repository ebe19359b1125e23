// Stand-in for the JieLi RCSP SDK class (not served by any registry): a lost frame and why it was lost
// (1 base frame missing, 2 start packet missing, 3 CRC mismatch).
package com.jieli.jl_rcsp.model.command.streaming.data;

public class FrameError {
    private FrameData frameData;
    private int reason;

    public FrameError setFrameData(FrameData frameData) {
        this.frameData = frameData;
        return this;
    }

    public FrameError setReason(int reason) {
        this.reason = reason;
        return this;
    }

    @Override
    public String toString() {
        return "FrameError{reason=" + reason + ", frameData=" + frameData + '}';
    }
}
