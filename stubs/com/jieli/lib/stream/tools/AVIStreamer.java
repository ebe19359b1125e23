// Stand-in for the JieLi stream SDK class (not served by any registry): the SDK's AVI recorder of
// the stream (JPEG video + PCM audio). This plain version has no AVI writer: startRecording
// reports an error to the OnRecordListener, nothing is recorded and addData takes no data. (No
// screen of the app starts such a recording; ManualCtrlActivity records through AvcEncoder.)
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;

public class AVIStreamer {
    private OnRecordListener listener;

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public void configureAudio(int sampleRate, int bitsPerSample, int channels) {
        // Nothing is recorded, so the format is not kept.
    }

    public void configureVideo(int frameRate, int width, int height) {
        // Nothing is recorded, so the format is not kept.
    }

    public void setFilePath(String dirPath) {
        // Nothing is recorded, so no file is written there.
    }

    public void setDuration(int seconds) {
        // Nothing is recorded, so there is no duration to split at.
    }

    public void startRecording() {
        if (listener != null) {
            listener.onError(-1, "AVI recording is not available");
        }
    }

    public void stopRecording() {
    }

    public boolean isRecording() {
        return false;
    }

    /** type 1 audio, 2 video; returns whether the data was taken. */
    public boolean addData(int type, byte[] data, int length) {
        return false;
    }
}
