package com.alrenia.rxdrone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's media hardware and framework, as far as the recorder and the music need them;
 * Robolectric has no real codecs. The H.264 encoder takes its frames from its input surface: each
 * buffer swap on an EGL window made on that surface hands it the picture the GPU shows
 * (Compositor.shown), which it encodes (jcodec). The AAC encoder passes the PCM on, and the MP4
 * muxer writes the H.264 track and the sound as a PCM track. MP3 files are read frame by frame
 * (MediaExtractor), decoded (jcodec) and measured (MediaMetadataRetriever).
 */
public class Media {

    private Media() {
    }

    /** The codecs: H.264 encoder with an input surface, MP3 decoder; others as Robolectric has them. */
    @Implements(value = MediaCodec.class, isInAndroidSdk = false)
    public static class Codecs extends ShadowMediaCodec {
        private static final int FRAME_BYTES = 1920 * 1088 * 3 / 2;
        /** The encoder behind each input surface. */
        private static final Map<Surface, MediaCodec> inputs = new ConcurrentHashMap<>();

        @RealObject
        MediaCodec codec;
        private long lastPtsUs;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(FRAME_BYTES, FRAME_BYTES / 2, new Avc()));
            // the AAC encoder takes PCM blocks as large as a phone's (8 KiB) and passes them on
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new CodecConfig(4096, 1152 * 2 * 2, new Mp3()));
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(false));
            inputs.put(surface, codec);
            return surface;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            int index = codec.dequeueInputBuffer(1_000_000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        // the last picture drawn into an encoder, as its input (a repeated picture is not converted again)
        private static Bitmap lastPicture;
        private static byte[] lastFrame;

        /** A buffer swap on a window made on this surface: an encoder behind it takes the shown picture. */
        static synchronized void swapped(Object window, long ptsNanos) {
            MediaCodec codec = window instanceof Surface ? inputs.get(window) : null;
            Bitmap picture = Compositor.shown;
            if (codec == null || picture == null) {
                return;
            }
            MediaFormat format = codec.getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int index = codec.dequeueInputBuffer(100_000);
            if (index < 0) {
                return;
            }
            ByteBuffer in = codec.getInputBuffer(index);
            in.clear();
            if (picture != lastPicture || lastFrame == null || lastFrame.length != width * height * 3 / 2) {
                lastFrame = i420(Bitmap.createScaledBitmap(picture, width, height, true));
                lastPicture = picture;
            }
            in.put(lastFrame);
            Codecs shadow = org.robolectric.shadow.api.Shadow.extract(codec);
            shadow.lastPtsUs = ptsNanos / 1000;
            codec.queueInputBuffer(index, 0, in.position(), shadow.lastPtsUs, 0);
        }

        /** The picture as the encoder's input: Y, then U and V at half size (BT.601, full range). */
        static byte[] i420(Bitmap bitmap) {
            int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] out = new byte[w * h + 2 * cw * ch];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = argb[y * w + x], r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                    out[y * w + x] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
                    if (y % 2 == 0 && x % 2 == 0) {
                        int i = (y / 2) * cw + x / 2;
                        out[w * h + i] = (byte) clamp(((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        out[w * h + cw * ch + i] = (byte) clamp(((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            return out;
        }

        private static int clamp(int v) {
            return Math.max(0, Math.min(255, v));
        }
    }

    /** H.264 encoding of I420 frames (jcodec), an IDR frame each second of frames. */
    static class Avc implements ShadowMediaCodec.CodecConfig.Codec {
        private int width, height;
        private H264Encoder encoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            encoder = H264Encoder.createH264Encoder();
            encoder.setMotionSearchRange(0);
            encoder.setKeyInterval(format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 25);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            Picture picture = Picture.createCropped((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J, new Rect(0, 0, width, height));
            plane(in, picture.getPlaneData(0), width, height, picture.getPlaneWidth(0));
            plane(in, picture.getPlaneData(1), cw, ch, picture.getPlaneWidth(1));
            plane(in, picture.getPlaneData(2), cw, ch, picture.getPlaneWidth(2));
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(out.remaining())).getData());
        }

        /** jcodec keeps samples less 128. */
        private static void plane(ByteBuffer in, byte[] plane, int w, int h, int stride) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    plane[y * stride + x] = (byte) ((in.get() & 0xFF) - 128);
                }
            }
        }
    }

    /** MP3 frames to 16-bit PCM (jcodec). */
    static class Mp3 implements ShadowMediaCodec.CodecConfig.Codec {
        private Mp3Decoder decoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            decoder = new Mp3Decoder();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) {
                return;
            }
            try {
                // the frame's header is read big-endian; PCM comes out little-endian, as on the phone
                ByteBuffer pcm = decoder.decodeFrame(in.duplicate().order(java.nio.ByteOrder.BIG_ENDIAN),
                        ByteBuffer.allocate(out.remaining()).order(java.nio.ByteOrder.LITTLE_ENDIAN)).getData();
                out.put(pcm);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** MP4 files: the H.264 track and the sound (PCM, as the AAC encoder here passes it on). */
    @Implements(value = MediaMuxer.class, isInAndroidSdk = false)
    public static class Mp4 {
        private FileChannel channel;
        private MP4Muxer muxer;
        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<MuxerTrack> tracks = new ArrayList<>();
        /** The video packet waiting for the next one, which gives its duration. */
        private Packet pending;
        private long frames;

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            channel = new RandomAccessFile(path, "rw").getChannel();
        }

        @Implementation
        protected void __constructor__(FileDescriptor fd, int format) {
            channel = new FileOutputStream(fd).getChannel();
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            formats.add(format);
            return formats.size() - 1;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
        }

        @Implementation
        protected void start() throws IOException {
            muxer = MP4Muxer.createMP4MuxerToChannel(new FileChannelWrapper(channel));
            for (MediaFormat format : formats) {
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    tracks.add(muxer.addVideoTrack(org.jcodec.common.Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                            new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)), ColorSpace.YUV420J)));
                } else {
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    tracks.add(muxer.addPCMAudioTrack(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                            ? AudioFormat.MONO_S16_LE(rate) : AudioFormat.STEREO_S16_LE(rate)));
                }
            }
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            copy.put(data.duplicate()).flip();
            if (!formats.get(track).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                tracks.get(track).addFrame(Packet.createPacket(copy, info.presentationTimeUs, 1_000_000, 0, 0, Packet.FrameType.KEY, null));
                return;
            }
            boolean key = H264Utils.isByteBufferIDRSlice(copy.duplicate()) || (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            Packet packet = Packet.createPacket(copy, info.presentationTimeUs, 1_000_000, 0, frames++, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            if (pending != null) {
                pending.duration = Math.max(1, packet.pts - pending.pts);
                tracks.get(track).addFrame(pending);
            }
            pending = packet;
        }

        @Implementation
        protected void stop() throws IOException {
            for (int track = 0; track < formats.size() && pending != null; track++) {
                if (formats.get(track).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    pending.duration = 40_000;
                    tracks.get(track).addFrame(pending);
                    pending = null;
                }
            }
            muxer.finish();
        }

        @Implementation
        protected void release() throws IOException {
            channel.close();
        }
    }

    /** The frames of an MP3 file: their bytes, sample rate, channels and samples a frame. */
    static final class Mp3File {
        final List<byte[]> frames = new ArrayList<>();
        int sampleRate, channels, samplesPerFrame;

        Mp3File(byte[] b) {
            int i = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                i = 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
            }
            int[][] bitrates = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
            int[][] rates = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};
            while (i + 4 <= b.length) {
                int h = (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
                int version = h >> 19 & 3, layer = h >> 17 & 3, bitrate = h >> 12 & 15, rate = h >> 10 & 3;
                if ((h & 0xFFE00000) != 0xFFE00000 || layer != 1 || version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                    i++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                sampleRate = rates[mpeg1 ? 0 : version == 2 ? 1 : 2][rate];
                channels = (h >> 6 & 3) == 3 ? 1 : 2;
                samplesPerFrame = mpeg1 ? 1152 : 576;
                int length = (mpeg1 ? 144 : 72) * bitrates[mpeg1 ? 0 : 1][bitrate] * 1000 / sampleRate + (h >> 9 & 1);
                if (i + length > b.length) {
                    break;
                }
                frames.add(java.util.Arrays.copyOfRange(b, i, i + length));
                i += length;
            }
        }

        long durationUs() {
            return sampleRate == 0 ? 0 : frames.size() * (long) samplesPerFrame * 1_000_000 / sampleRate;
        }
    }

    /** The file behind a file: Uri, or behind a content: Uri (its DATA column). */
    static File fileOf(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (android.database.Cursor c = context.getContentResolver().query(uri, new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            return new File(c != null && c.moveToFirst() ? c.getString(0) : uri.getPath());
        }
    }

    /** The phone's player plays a file for its own length (an MP3's frames, an MP4's movie). */
    static void playFiles() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
            Retriever retriever = new Retriever();
            retriever.file = new File(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms == null ? 0 : Integer.parseInt(ms), 0);
        });
    }

    /** Reads an MP3 file's frames as the one track. */
    @Implements(value = MediaExtractor.class, isInAndroidSdk = false)
    public static class Extractor {
        private Mp3File file;
        private int index;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            file = new Mp3File(Files.readAllBytes(new File(path).toPath()));
            if (file.frames.isEmpty()) {
                throw new IOException("no MP3 frames in " + path);
            }
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            setDataSource(fileOf(context, uri).getPath());
        }

        @Implementation
        protected int getTrackCount() {
            return file == null ? 0 : 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, file.sampleRate, file.channels);
            format.setLong(MediaFormat.KEY_DURATION, file.durationUs());
            return format;
        }

        @Implementation
        protected void selectTrack(int track) {
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (index >= file.frames.size()) {
                return -1;
            }
            byte[] frame = file.frames.get(index);
            buffer.position(offset);
            buffer.put(frame);
            buffer.position(offset);
            buffer.limit(offset + frame.length);
            return frame.length;
        }

        @Implementation
        protected long getSampleTime() {
            return index >= file.frames.size() ? -1 : index * (long) file.samplesPerFrame * 1_000_000 / file.sampleRate;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return index >= file.frames.size() ? -1 : 0;
        }

        @Implementation
        protected boolean advance() {
            index++;
            return index < file.frames.size();
        }

        @Implementation
        protected void release() {
        }
    }

    /** The length of an MP3 (its frames) or MP4 (its movie header) file. */
    @Implements(value = MediaMetadataRetriever.class, isInAndroidSdk = false)
    public static class Retriever {
        private File file;

        @Implementation
        protected void setDataSource(String path) {
            file = new File(path);
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            file = fileOf(context, uri);
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (key != MediaMetadataRetriever.METADATA_KEY_DURATION || file == null || !file.isFile()) {
                return null;
            }
            try {
                if (file.getName().toLowerCase().endsWith(".mp4")) {
                    try (FileChannelWrapper in = NIOUtils.readableChannel(file)) {
                        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
                        return String.valueOf(Math.round(demuxer.getMovie().getDuration() * 1000.0 / demuxer.getMovie().getTimescale()));
                    }
                }
                return String.valueOf(new Mp3File(Files.readAllBytes(file.toPath())).durationUs() / 1000);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        @Implementation
        protected void release() {
        }
    }
}
