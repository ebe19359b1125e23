/*
 * Pulls PCM from a compressed audio file on demand. start opens the file, selects the first track
 * whose MIME type begins with "audio/" and starts a decoder for it. Each read either hands out
 * bytes left over from the last decoded block or runs one decode step, which pushes one compressed
 * sample in and takes at most one block out. start must run before read, and release frees the
 * codec and extractor. Until start has read the track's format, the sample rate and channel count
 * report defaults.
 */
package com.alrenia.widget.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MP3（或其他压缩音频）文件音频源
 * Decodes the first audio track of a file (MediaExtractor + MediaCodec) to 16-bit PCM.
 */
public class Mp3AudioSource extends AudioSource {

    /**
     * Wait for a codec buffer, in microseconds (10 ms); one decode step can block up to twice
     * this, once for input and once for output.
     */
    private static final long TIMEOUT_US = 10000;

    private final String path;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    /**
     * Defaults returned until start reads the track's own sample rate and channel count.
     */
    private int sampleRate = 44100;
    private int channelCount = 2;
    /**
     * Set once end-of-stream has been queued, so no more samples are fed to the decoder.
     */
    private boolean inputDone;
    /**
     * Set once the decoder returns the block flagged end-of-stream; read then returns -1 as soon
     * as pending is drained.
     */
    private boolean outputDone;
    // decoded bytes not yet handed out
    private byte[] pending;
    /**
     * Next unread index in pending; the block is drained when this reaches pending.length.
     */
    private int pendingOffset;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public Mp3AudioSource(String path) {
        this.path = path;
    }

    @Override
    public void start() throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                format = f;
                break;
            }
        }
        if (format == null) {
            throw new IOException("no audio track in " + path);
        }
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
    }

    @Override
    public int read(byte[] buffer) {
        // Decodes only when the current block is used up, so leftover bytes are always handed out
        // first.
        if (pending == null || pendingOffset >= pending.length) {
            if (outputDone) {
                return -1;
            }
            decode();
            // A decode step can yield nothing, e.g. no output ready within the timeout; 0 then
            // means try again, and -1 is returned only after end-of-stream.
            if (pending == null || pendingOffset >= pending.length) {
                return outputDone ? -1 : 0;
            }
        }
        // Copies always start at buffer index 0. Example: a 4096-byte block and a 1024-byte buffer
        // take four reads, and the fifth read decodes again.
        int n = Math.min(buffer.length, pending.length - pendingOffset);
        System.arraycopy(pending, pendingOffset, buffer, 0, n);
        pendingOffset += n;
        return n;
    }

    /**
     * Feeds one compressed sample and takes at most one block of PCM.
     */
    private void decode() {
        if (!inputDone) {
            int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
            if (inIndex >= 0) {
                ByteBuffer in = decoder.getInputBuffer(inIndex);
                int size = extractor.readSampleData(in, 0);
                // A negative size means the extractor has no samples left, so an empty buffer
                // carrying the end-of-stream flag is queued instead.
                if (size < 0) {
                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                    // Must follow queueing so that the next call reads the following sample.
                    extractor.advance();
                }
            }
        }
        // Negative results, such as no buffer in time or a format change, leave pending as it was.
        int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
        if (outIndex >= 0) {
            ByteBuffer out = decoder.getOutputBuffer(outIndex);
            // A fresh array sized to the valid bytes; positioning at info.offset skips anything
            // before them.
            pending = new byte[info.size];
            out.position(info.offset);
            out.get(pending, 0, info.size);
            pendingOffset = 0;
            decoder.releaseOutputBuffer(outIndex, false);
            // The end-of-stream block may still carry data, which read hands out before returning
            // -1.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone = true;
            }
        }
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public void release() {
        // The null checks let release run before start or twice.
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
