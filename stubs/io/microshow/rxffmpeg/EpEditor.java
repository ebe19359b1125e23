// Stand-in for the RxFFmpeg/EpMedia-style editor this app uses (not served by any registry). The
// jobs that are a plain remux run for real with MediaExtractor/MediaMuxer, one at a time on a
// worker thread: mergeByLc joins the audio of its inputs one after another, addBackgroundMusic
// puts the video track of a video and the audio track of a music file into one MP4 (a remux does
// not mix, so the two volumes are not applied; the app's recordings have no audio of their own).
// The jobs that need ffmpeg's decoders and filters (transcoding, scaling, overlays) report
// onFailure.
package io.microshow.rxffmpeg;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpEditor {
    private static EpEditor instance;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) {
            this.outPath = outPath;
        }
    }

    private interface Job {
        void run(OnEditorListener listener) throws IOException;
    }

    public static synchronized EpEditor getInstance() {
        if (instance == null) {
            instance = new EpEditor();
        }
        return instance;
    }

    /**
     * Joins the first audio track of every input, in order, into outputOption's file (an MP4
     * container whatever its name).
     */
    public void mergeByLc(Context context, final List<EpVideo> inputs, final OutputOption outputOption, OnEditorListener listener) {
        submit(listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                MediaMuxer muxer = new MediaMuxer(outputOption.outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                try {
                    int track = -1;
                    long offsetUs = 0;
                    for (int i = 0; i < inputs.size(); i++) {
                        MediaExtractor extractor = open(inputs.get(i).getVideoPath(), "audio/");
                        try {
                            MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
                            if (track < 0) {
                                track = muxer.addTrack(format);
                                muxer.start();
                            }
                            long last = copySamples(extractor, muxer, track, offsetUs, Long.MAX_VALUE);
                            offsetUs = format.containsKey(MediaFormat.KEY_DURATION)
                                    ? offsetUs + format.getLong(MediaFormat.KEY_DURATION) : last + 1;
                        } finally {
                            extractor.release();
                        }
                        listener.onProgress((i + 1f) / inputs.size());
                    }
                    muxer.stop();
                } finally {
                    muxer.release();
                }
            }
        });
    }

    /** Writes the video track of videoIn and the audio of audioIn, cut to the video's length. */
    public void addBackgroundMusic(final String videoIn, final String audioIn, final String out, float videoVolume, float audioVolume, OnEditorListener listener) {
        submit(listener, new Job() {
            @Override
            public void run(OnEditorListener listener) throws IOException {
                MediaExtractor video = open(videoIn, "video/");
                MediaExtractor audio = open(audioIn, "audio/");
                MediaMuxer muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                try {
                    int videoTrack = muxer.addTrack(video.getTrackFormat(video.getSampleTrackIndex()));
                    int audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
                    muxer.start();
                    long videoEndUs = copySamples(video, muxer, videoTrack, 0, Long.MAX_VALUE);
                    listener.onProgress(0.5f);
                    copySamples(audio, muxer, audioTrack, 0, videoEndUs);
                    listener.onProgress(1f);
                    muxer.stop();
                } finally {
                    muxer.release();
                    video.release();
                    audio.release();
                }
            }
        });
    }

    public void videoTranscod(String videoIn, OutputOption outputOption, OnEditorListener listener) {
        listener.onFailure("transcoding is not available");
    }

    public void exec(EpVideo epVideo, OutputOption outputOption, OnEditorListener listener) {
        listener.onFailure("re-encoding is not available");
    }

    public void saveVideo(Uri uri, OutputOption outputOption, OnEditorListener listener) {
        listener.onFailure("saving from a content address is not available");
    }

    public void execPicture(EpVideo epVideo, EpVideo picture, OutputOption outputOption, OnEditorListener listener) {
        listener.onFailure("picture overlays are not available");
    }

    /** This stand-in builds no ffmpeg command lines, so there is nothing to reset. */
    public void resetCMDString(boolean reset) {
    }

    /** Ends the running job; it reports onFailure. */
    public void stop() {
        stopped = true;
    }

    private void submit(final OnEditorListener listener, final Job job) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopped = false;
                try {
                    job.run(listener);
                    listener.onSuccess();
                } catch (IOException | RuntimeException e) {
                    listener.onFailure(e.getMessage());
                }
            }
        });
    }

    /** Opens path with its first track of the given MIME prefix selected. */
    private static MediaExtractor open(String path, String mimePrefix) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return extractor;
            }
        }
        extractor.release();
        throw new IOException("no " + mimePrefix + " track in " + path);
    }

    /**
     * Copies the selected track's samples up to endUs, shifted by offsetUs; returns the last
     * written time.
     */
    private long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long offsetUs, long endUs) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = offsetUs;
        while (true) {
            if (stopped) {
                throw new IOException("stopped");
            }
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                return last;
            }
            long time = offsetUs + extractor.getSampleTime();
            if (time > endUs) {
                return last;
            }
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, time, flags);
            muxer.writeSampleData(track, buffer, info);
            last = time;
            extractor.advance();
        }
    }
}
