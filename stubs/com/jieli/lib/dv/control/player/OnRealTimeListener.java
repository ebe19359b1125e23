// Stand-in for the JieLi DV SDK interface (not served by any registry): frames of the real-time
// stream, on the stream's receive thread, and its states and errors, on the main thread.
package com.jieli.lib.dv.control.player;

public interface OnRealTimeListener {
    /** type 2 = JPEG, 3 = H.264 (Annex B). */
    void onVideo(int type, int channel, byte[] data, long sequence, long timestamp);

    /** type 1 = PCM, 16 bit little endian, mono. */
    void onAudio(int type, int channel, byte[] data, long sequence, long timestamp);

    /** RealtimeStream.STATE_RECEIVING or RealtimeStream.STATE_STOPPED. */
    void onStateChanged(int state);

    void onError(int code, String msg);
}
