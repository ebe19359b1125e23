// Stand-in for the JieLi RCSP SDK class (not served by any registry): result for a camera, payload as CameraParam's.
package com.jieli.jl_rcsp.model.command.streaming.transfer;

public class CameraResult extends PeripheralResult {

    public CameraResult(int index, int code, int codec, int fps, int width, int height) {
        super(2, index, code, new CameraParam(index, 0, codec, fps, width, height).getPayload());
    }
}
