// Stand-in for the JieLi stream SDK interface (not served by any registry): frames that AVPlayer
// receives from the device's real-time stream.
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {
    /** One JPEG picture; streamType is the frame type byte, rtsChannel 1 front or 2 rear. */
    void onVideo(byte[] data, int streamType, int rtsChannel);

    void onAudio(byte[] data);

    void onPhoto(byte[] data);
}
