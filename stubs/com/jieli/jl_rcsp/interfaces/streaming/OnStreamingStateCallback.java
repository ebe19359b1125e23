// Stand-in for the JieLi RCSP SDK interface (not served by any registry): streaming transfer events.
package com.jieli.jl_rcsp.interfaces.streaming;

import com.jieli.jl_rcsp.model.command.streaming.data.FrameData;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameError;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralResult;

import java.util.List;

public interface OnStreamingStateCallback {
    void onPeripheralInfoChange(List<PeripheralInfo> infos);

    void onStartTransfer(int reason, List<PeripheralParam> params);

    void onStopTransfer(int reason, boolean isFinish, List<PeripheralResult> results);

    void onReceiveFrame(FrameData frameData);

    void onFrameLost(int reason, FrameError error);
}
