// Stand-in for the JieLi RCSP SDK interface (not served by any registry): the RCSP send/receive queue.
package com.jieli.jl_rcsp.tool.datahandles;

import com.jieli.jl_rcsp.model.ReceivedDataInfo;
import com.jieli.jl_rcsp.model.SendDataInfo;

public interface DataHandler {
    void addSendData(SendDataInfo sendData);

    void addRecvData(ReceivedDataInfo receivedDataInfo);

    void release();
}
