package com.alrenia.rxdrone;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.AudioSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's video encoder and MP4 muxer, as far as the recordings need them; Robolectric's
 * MediaCodec passes bytes through and its MediaMuxer writes the samples bare. The H.264 encoder
 * takes I420 pictures (handed over as an Image, MediaCodec.getInputImage) and encodes them with
 * jcodec; the muxer writes H.264 and MP3 tracks into a real MP4 file with jcodec, and the
 * extractor reads the samples of such a file, or the frames of an MP3 file, back.
 */
public class Codecs {

    /** One H.264 encoder: I420 in, Annex B access units out. */
    static class H264 implements ShadowMediaCodec.CodecConfig.Codec {
        static final int MAX_FRAME = 1920 * 1088 * 3 / 2;
        final H264Encoder encoder = H264Encoder.createH264Encoder();
        int width, height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            byte[][] planes = {new byte[width * height], new byte[width * height / 4], new byte[width * height / 4]};
            for (byte[] plane : planes) {
                in.get(plane);
                for (int i = 0; i < plane.length; i++) {
                    plane[i] = (byte) ((plane[i] & 0xFF) - 128);
                }
            }
            Picture picture = Picture.createPicture(width, height, planes, ColorSpace.YUV420J);
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(MAX_FRAME)).getData());
        }
    }

    /** MediaCodec with an H.264 encoder; its input buffers are also handed out as I420 Images. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        private H264 h264;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            if (encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
                h264 = new H264();
                addEncoder(name, new CodecConfig(H264.MAX_FRAME, H264.MAX_FRAME, h264));
            }
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Image getImage(boolean input, int index) {
            return input && h264 != null ? new I420(getBuffer(true, index), h264.width, h264.height) : null;
        }
    }

    /** An I420 picture laid over a codec's input buffer: Y, then U and V at half size. */
    static class I420 extends Image {
        final int width, height;
        final Plane[] planes;

        I420(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            planes = new Plane[]{plane(buffer, 0, width), plane(buffer, width * height, width / 2),
                    plane(buffer, width * height * 5 / 4, width / 2)};
        }

        static Plane plane(ByteBuffer buffer, int offset, int rowStride) {
            ByteBuffer slice = buffer.duplicate();
            slice.position(offset);
            final ByteBuffer data = slice.slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return data;
                }
            };
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    /** MediaMuxer writing an MP4 file: H.264 and MP3 tracks with their samples and times. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        private static final Map<Long, Mp4> files = new ConcurrentHashMap<>();

        static class Mp4 {
            final MP4Muxer muxer;
            final List<Track> tracks = new ArrayList<>();

            Mp4(FileOutputStream out) throws IOException {
                muxer = MP4Muxer.createMP4MuxerToChannel(new FileChannelWrapper(out.getChannel()));
            }
        }

        /** A track's last sample is written once the next one gives its duration. */
        static class Track {
            final MuxerTrack out;
            ByteBuffer last;
            long lastUs, durationUs = 66_666, frames;
            boolean lastKey;

            Track(MuxerTrack out) {
                this.out = out;
            }

            void write(ByteBuffer next, long ptsUs, boolean key) throws IOException {
                if (last != null) {
                    durationUs = next == null ? durationUs : Math.max(1, ptsUs - lastUs);
                    out.addFrame(Packet.createPacket(last, lastUs, 1_000_000, durationUs, frames++,
                            lastKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                }
                last = next;
                lastUs = ptsUs;
                lastKey = key;
            }
        }

        private static Mp4 file(long id) throws IOException {
            Mp4 mp4 = files.get(id);
            if (mp4 == null) {
                Map<Long, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
                mp4 = new Mp4(streams.get(id));
                files.put(id, mp4);
            }
            return mp4;
        }

        @Implementation
        protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
            Map<String, Object> format = new java.util.HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                format.put(keys[i], values[i]);
            }
            Object mime = format.get(MediaFormat.KEY_MIME);
            try {
                Mp4 mp4 = file(id);
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                    mp4.tracks.add(new Track(mp4.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                            new Size((Integer) format.get(MediaFormat.KEY_WIDTH), (Integer) format.get(MediaFormat.KEY_HEIGHT)),
                            ColorSpace.YUV420J))));
                } else if (MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime)) {
                    mp4.tracks.add(new Track(mp4.muxer.addCompressedAudioTrack(Codec.MP3, new org.jcodec.common.AudioFormat(
                            (Integer) format.get(MediaFormat.KEY_SAMPLE_RATE), 16, (Integer) format.get(MediaFormat.KEY_CHANNEL_COUNT), true, false))));
                } else {
                    throw new IllegalArgumentException("the muxer takes H.264 video and MP3 audio: " + format);
                }
                return mp4.tracks.size() - 1;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected static void nativeWriteSampleData(long id, int track, ByteBuffer buffer, int offset, int size, long ptsUs, int flags) {
            ByteBuffer data = ByteBuffer.allocate(size);
            ByteBuffer from = buffer.duplicate();
            from.limit(offset + size).position(offset);
            data.put(from).flip();
            try {
                file(id).tracks.get(track).write(data, ptsUs, H264Utils.isByteBufferIDRSlice(data.duplicate()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected static void nativeStop(long id) {
            Mp4 mp4 = files.remove(id);
            try {
                if (mp4 != null) {
                    for (Track track : mp4.tracks) {
                        track.write(null, 0, false);
                    }
                    mp4.muxer.finish();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaMuxer.nativeStop(id);
        }
    }

    /** What the phone's media player knows of a file before it plays it: its length (MP4 or MP3). */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(ReflectionHelpers.<String>getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo((int) (extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000), 0);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            extractor.release();
        }
    }

    /** MediaExtractor over a file of this machine: an MP4 (jcodec) or an MP3 (its frames). */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        static class Sample {
            final ByteBuffer data;
            final long timeUs;
            final boolean key;

            Sample(ByteBuffer data, long timeUs, boolean key) {
                this.data = data;
                this.timeUs = timeUs;
                this.key = key;
            }
        }

        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<List<Sample>> samples = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        private int[] next;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            File file = new File(path);
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            if (bytes.length > 8 && new String(bytes, 4, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("ftyp")) {
                readMp4(file);
            } else {
                readMp3(ByteBuffer.wrap(bytes));
            }
            next = new int[formats.size()];
        }

        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            setDataSource(path);
        }

        private void readMp4(File file) throws IOException {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                DemuxerTrackMeta meta = track.getMeta();
                MediaFormat format;
                if (meta.getCodec() == Codec.H264) {
                    Size size = meta.getVideoCodecMeta().getSize();
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());
                } else if (".mp3".equals(track.getFourcc())) {
                    AudioSampleEntry entry = (AudioSampleEntry) track.getSampleEntries()[0];
                    format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, (int) entry.getSampleRate(), entry.getChannelCount());
                } else {
                    continue;
                }
                format.setLong(MediaFormat.KEY_DURATION, (long) (meta.getTotalDuration() * 1_000_000));
                List<Sample> list = new ArrayList<>();
                for (Packet packet; (packet = track.nextFrame()) != null; ) {
                    // jcodec hands H.264 samples back as Android's extractor does: Annex B, SPS and PPS before key frames
                    list.add(new Sample(packet.getData(), packet.getPts() * 1_000_000 / packet.getTimescale(),
                            packet.getFrameType() == Packet.FrameType.KEY));
                }
                formats.add(format);
                samples.add(list);
            }
            demuxer.close();
        }

        // MPEG-1 layer III: bit rates (kbit/s) and sample rates by header index
        private static final int[] KBITS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] RATES = {44100, 48000, 32000};

        /** The frames of an MPEG-1 layer III file, 1152 samples each. */
        private void readMp3(ByteBuffer in) throws IOException {
            List<Sample> list = new ArrayList<>();
            int rate = 0, channels = 0;
            while (in.remaining() >= 4) {
                int header = in.getInt(in.position());
                int bitrate = (header >> 12) & 0xF, rateIndex = (header >> 10) & 3;
                if ((header & 0xFFFE0000) != 0xFFFA0000 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                    in.position(in.position() + 1);
                    continue;
                }
                rate = RATES[rateIndex];
                channels = ((header >> 6) & 3) == 3 ? 1 : 2;
                int length = Math.min(in.remaining(), 144 * KBITS[bitrate] * 1000 / rate + ((header >> 9) & 1));
                ByteBuffer frame = in.slice();
                frame.limit(length);
                list.add(new Sample(frame, list.size() * 1152L * 1_000_000 / rate, true));
                in.position(in.position() + length);
            }
            if (list.isEmpty()) {
                throw new IOException("neither MP4 nor MP3");
            }
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, rate, channels);
            format.setLong(MediaFormat.KEY_DURATION, list.size() * 1152L * 1_000_000 / rate);
            formats.add(format);
            samples.add(list);
        }

        @Implementation
        protected int getTrackCount() {
            return formats.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return formats.get(index);
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected.remove(Integer.valueOf(index));
        }

        /** The selected track whose next sample comes first, -1 at the end. */
        @Implementation
        protected int getSampleTrackIndex() {
            int track = -1;
            for (int i : selected) {
                if (next[i] < samples.get(i).size() && (track < 0
                        || samples.get(i).get(next[i]).timeUs < samples.get(track).get(next[track]).timeUs)) {
                    track = i;
                }
            }
            return track;
        }

        private Sample sample() {
            int track = getSampleTrackIndex();
            return track < 0 ? null : samples.get(track).get(next[track]);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            Sample sample = sample();
            if (sample == null) {
                return -1;
            }
            buffer.clear().position(offset);
            buffer.put(sample.data.duplicate());
            buffer.limit(buffer.position()).position(offset);
            return sample.data.remaining();
        }

        @Implementation
        protected long getSampleTime() {
            Sample sample = sample();
            return sample == null ? -1 : sample.timeUs;
        }

        @Implementation
        protected int getSampleFlags() {
            Sample sample = sample();
            return sample != null && sample.key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            int track = getSampleTrackIndex();
            if (track >= 0) {
                next[track]++;
            }
            return getSampleTrackIndex() >= 0;
        }

        @Implementation
        protected void release() {
            formats.clear();
            samples.clear();
        }
    }
}
