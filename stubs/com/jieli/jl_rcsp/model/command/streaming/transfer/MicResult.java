// Stand-in for the JieLi RCSP SDK class (not served by any registry): result for a mic, payload as MicParam's.
package com.jieli.jl_rcsp.model.command.streaming.transfer;

public class MicResult extends PeripheralResult {

    public MicResult(int index, int code, int audioType, int sampleRate) {
        super(1, index, code, new MicParam(index, 0, audioType, sampleRate).getPayload());
    }
}
