// Stand-in for the JieLi RCSP SDK class (not served by any registry): result for a mic, payload as MicParam's.
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import com.jieli.jl_rcsp.constant.RcspConstant;

public class MicResult extends PeripheralResult {

    public MicResult(int index, int code, int audioType, int sampleRate) {
        super(1, index, code, new byte[]{(byte) audioType, (byte) rateIndex(sampleRate)});
    }

    private static int rateIndex(int sampleRate) {
        for (int i = 0; i < RcspConstant.AUDIO_SAMPLE_RATE_ARRAY.length; i++) {
            if (RcspConstant.AUDIO_SAMPLE_RATE_ARRAY[i] == sampleRate) return i;
        }
        return 0;
    }
}
