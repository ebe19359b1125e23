// Stand-in for the JieLi RCSP SDK class (not served by any registry): streaming codec names and sample rates.
package com.jieli.jl_rcsp.constant;

public class RcspConstant {
    /**
     * Mic parameters carry an index into this table instead of the rate.
     */
    public static final int[] AUDIO_SAMPLE_RATE_ARRAY = {8000, 16000, 32000, 44100, 48000};

    public static String printAudioType(int type) {
        switch (type) {
            case 0:
                return "PCM";
            case 1:
                return "OPUS";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }

    public static String printVideoType(int type) {
        switch (type) {
            case 0:
                return "JPEG";
            case 1:
                return "H264";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }
}
