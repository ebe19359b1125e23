package com.alrenia.widget.recorder;

import java.io.IOException;

/**
 * 音频源：提供 16 位 PCM 数据
 * Source of 16-bit interleaved PCM for the recorder and VideoAudioReplacer. Sample rate and channel
 * count are valid once start() has returned.
 */
public abstract class AudioSource {

    public abstract void start() throws IOException;

    /**
     * Fills the buffer from its start.
     *
     * @return bytes copied, 0 when no data is ready yet, a negative value once the source has ended
     */
    public abstract int read(byte[] buffer);

    public abstract int getSampleRate();

    public abstract int getChannelCount();

    public abstract void release();
}
