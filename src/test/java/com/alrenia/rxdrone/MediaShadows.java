/*
 * Lets media code run under Robolectric against real files, resolving each path or URI to a file
 * through MediaStoreProvider.file. Extractor and Retriever both parse that file with
 * MediaFiles.read and answer from the resulting track list. Muxer gathers samples per track in
 * memory and writes the MP4 only in stop. The Codecs shadow registers its codec configs with
 * ShadowMediaCodec and keeps a static map from each input surface it creates to its codec. Through
 * that map, swapped converts the bitmap in Compositor.shown to I420 and queues it, and Avc encodes
 * those bytes with jcodec.
 */
package com.alrenia.rxdrone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's media hardware and framework where Robolectric has no codec or container code: the
 * extractor, the metadata reader and the muxer work on the real file (MediaFiles reads its tracks
 * and samples, the muxer writes a real MP4 from either of its constructors), the player takes each
 * file's length from the file, and the media scanner runs the platform's own code against the
 * media store (MediaStoreProvider). The H.264 encoder (jcodec) takes its pictures from its input
 * surface (each buffer swap on an EGL window made on it hands it the picture the GPU shows,
 * Compositor.shown) or from its input Images (I420); the MP3 decoder is jcodec's; the AAC encoder
 * passes the PCM on.
 */
final class MediaShadows {

    /**
     * Everything here is static or a nested shadow, so the class is never instantiated.
     */
    private MediaShadows() {
    }

    /** The player learns a file's length from the file, as its decoder would. */
    static void player() {
        // The data source string is read reflectively from the source's private dataSource field
        // and parsed as a URI, so it must be something MediaStoreProvider can resolve.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = MediaStoreProvider.file(Uri.parse(org.robolectric.util.ReflectionHelpers.<String>getField(source, "dataSource")));
            // A source that resolves to no file gets a zero duration instead of an error; the
            // second argument is MediaInfo's preparation delay.
            return new ShadowMediaPlayer.MediaInfo(file != null ? (int) MediaFiles.durationMs(file) : 0, 10);
        });
    }

    /** The platform's media scanner, not Robolectric's, which only notes the paths. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
    }

    /** The codecs: H.264 encoder with an input surface or input Images, MP3 decoder, AAC encoder. */
    @Implements(MediaCodec.class)
    public static class Codecs extends ShadowMediaCodec {
        /**
         * One 1920x1088 I420 frame: a full luma plane plus two quarter-size chroma planes,
         * 2,088,960 * 1.5 = 3,133,440 bytes; 1088 is a multiple of 16, like the padded pictures
         * Avc builds.
         */
        private static final int FRAME_BYTES = 1920 * 1088 * 3 / 2;
        /** The encoder behind each input surface. */
        private static final Map<Surface, MediaCodec> inputs = new ConcurrentHashMap<>();

        /**
         * Robolectric injects the real MediaCodec behind this shadow; formats and buffers are read
         * back through it.
         */
        @RealObject
        MediaCodec codec;
        /**
         * Presentation time of the last frame queued by swapped, reused as the end-of-stream
         * buffer's time.
         */
        private long lastPtsUs;

        /**
         * Each construction registers the configs again, before the real constructor runs, so the
         * codec it looks up by name or type is already known.
         */
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The video encoder's input holds one full frame, and each encoded frame must fit in
            // half of that.
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(FRAME_BYTES, FRAME_BYTES / 2, new Avc()));
            // the AAC encoder takes PCM blocks as large as a phone's (8 KiB) and passes them on
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
            // The MP3 decoder's output fits 1152 samples x 2 channels x 2 bytes = 4608 bytes, one
            // Layer III frame of 16-bit stereo PCM.
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new CodecConfig(4096, 1152 * 2 * 2, new Mp3()));
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        protected Surface createInputSurface() {
            // The SurfaceTexture only gives the surface something to wrap; the surface matters
            // here as a distinct map key.
            Surface surface = new Surface(new SurfaceTexture(false));
            // This lets swapped find the encoder when a window built on this surface swaps
            // buffers.
            inputs.put(surface, codec);
            return surface;
        }

        /** An AAC encoder's format carries its AudioSpecificConfig (csd-0) as a phone's does: AAC LC, rate index, channels. */
        @Override
        @Implementation
        protected MediaFormat getOutputFormat() {
            MediaFormat format = super.getOutputFormat();
            // Only AAC formats that lack csd-0 are completed; every other format comes back
            // unchanged.
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(format.getString(MediaFormat.KEY_MIME)) && !format.containsKey("csd-0")) {
                // Position in the AAC sampling-frequency table; for example, 48000 gives 3 and
                // 44100 gives 4.
                int rate = java.util.Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                        .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                // 5 bits of object type 2 (AAC LC), 4 bits of rate index, 4 bits of channels, then
                // 3 zero bits. For 44100 Hz stereo: 0x10 | 4>>1 = 0x12, and 4<<7 | 2<<3 = 0x210,
                // which becomes the byte 0x10.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (0x10 | rate >> 1),
                        (byte) (rate << 7 | format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3)}));
            }
            return format;
        }

        @Implementation
        protected Image getImage(boolean input, int index) {
            MediaFormat format = codec.getInputFormat();
            // Only input images exist; output indexes give null. The image views the same input
            // buffer the codec later reads, so whatever is written to its planes becomes the
            // queued frame.
            return input ? new I420(getBuffer(true, index), format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)) : null;
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // With surface input the client queues no buffers, so end of stream is sent as an
            // empty flagged input buffer, waiting up to one second for one to free; if none frees,
            // no end of stream is queued.
            int index = codec.dequeueInputBuffer(1_000_000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        // the last picture drawn into an encoder, as its input (a repeated picture is not converted again)
        private static Bitmap lastPicture;
        /**
         * Both caches are static and shared by every encoder, and only swapped touches them; being
         * synchronized keeps the pair consistent.
         */
        private static byte[] lastFrame;

        /** A buffer swap on a window made on this surface: an encoder behind it takes the shown picture. */
        static synchronized void swapped(Object window, long ptsNanos) {
            // Swaps on windows not made from createInputSurface, and swaps before any picture is
            // shown, are ignored.
            MediaCodec codec = window instanceof Surface ? inputs.get(window) : null;
            Bitmap picture = Compositor.shown;
            if (codec == null || picture == null) {
                return;
            }
            MediaFormat format = codec.getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Waits up to 100 ms for a free input buffer; if none frees, this picture is dropped
            // instead of stalling the caller.
            int index = codec.dequeueInputBuffer(100_000);
            if (index < 0) {
                return;
            }
            ByteBuffer in = codec.getInputBuffer(index);
            // Clearing puts the position at zero, so the frame starts at the buffer's beginning
            // and the position afterwards equals its size.
            in.clear();
            // Converts again only when the bitmap object changes or the encoder size differs from
            // the cached frame. For example, the same bitmap swapped twice at 1280x720 reuses the
            // one 1,382,400-byte frame.
            if (picture != lastPicture || lastFrame == null || lastFrame.length != width * height * 3 / 2) {
                // Scaling to the configured size first makes the frame exactly as large as the
                // input format expects.
                lastFrame = i420(Bitmap.createScaledBitmap(picture, width, height, true));
                lastPicture = picture;
            }
            in.put(lastFrame);
            // swapped is static, so the timestamp is stored on the codec's own shadow, where
            // signalEndOfInputStream reads it.
            Codecs shadow = org.robolectric.shadow.api.Shadow.extract(codec);
            // Nanoseconds become microseconds, the unit MediaCodec uses; for example, 33,333,333
            // ns becomes 33,333 us.
            shadow.lastPtsUs = ptsNanos / 1000;
            codec.queueInputBuffer(index, 0, in.position(), shadow.lastPtsUs, 0);
        }

        /** The picture as the encoder's input: Y, then U and V at half size (BT.601, full range). */
        static byte[] i420(Bitmap bitmap) {
            // Chroma sizes round up so odd sizes keep their last column and row; a 5x3 picture
            // gets 3x2 chroma planes.
            int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] out = new byte[w * h + 2 * cw * ch];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Alpha is dropped; only the red, green and blue bytes are used.
                    int c = argb[y * w + x], r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
                    // Fixed-point weights summing to 256 (about 0.299, 0.587, 0.114); for white,
                    // 256*255 >> 8 = 255.
                    out[y * w + x] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
                    // Each chroma sample comes from the top-left pixel of its 2x2 block, without
                    // averaging.
                    if (y % 2 == 0 && x % 2 == 0) {
                        int i = (y / 2) * cw + x / 2;
                        // Cb and Cr are centred on 128; for any grey both weighted sums are 0, so
                        // white gives 128 in both.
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
        /**
         * Set in onConfigured, so process may run only after configure.
         */
        private int width, height;
        private H264Encoder encoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            encoder = H264Encoder.createH264Encoder();
            encoder.setMotionSearchRange(0);
            // The key interval equals the frame rate, so an IDR frame comes about once a second;
            // without a frame rate, it comes every 25 frames.
            encoder.setKeyInterval(format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 25);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty buffer, such as the end-of-stream one, produces no output.
            if (!in.hasRemaining()) {
                return;
            }
            int cw = (width + 1) / 2, ch = (height + 1) / 2;
            // jcodec works in 16-pixel macroblocks, so the picture is padded (1920x1080 becomes
            // 1920x1088) and the Rect crops it back to the real size.
            Picture picture = Picture.createCropped((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J, new Rect(0, 0, width, height));
            // The planes must be filled in Y, U, V order, because each call advances the shared
            // input position by w*h bytes.
            plane(in, picture.getPlaneData(0), width, height, picture.getPlaneWidth(0));
            plane(in, picture.getPlaneData(1), cw, ch, picture.getPlaneWidth(1));
            plane(in, picture.getPlaneData(2), cw, ch, picture.getPlaneWidth(2));
            // The room left in out bounds the encoded frame, which is appended at out's position.
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(out.remaining())).getData());
        }

        /** jcodec keeps samples less 128. */
        private static void plane(ByteBuffer in, byte[] plane, int w, int h, int stride) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Shifts unsigned 0..255 into signed -128..127; for example, 0 becomes -128
                    // and 255 becomes 127.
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
            // Each configure starts a fresh decoder, whose state then carries from frame to frame.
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
                // Decoding errors come out of the codec as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /** An I420 picture laid over a codec's input buffer: Y, then U and V at half size. */
    static class I420 extends Image {
        final int width, height;
        final Plane[] planes;

        I420(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            // The planes start at 0, w*h and w*h*5/4, so U and V take w*h/4 bytes each; at 640x480
            // they start at 0, 307,200 and 384,000.
            planes = new Plane[]{plane(buffer, 0, width), plane(buffer, width * height, width / 2),
                    plane(buffer, width * height * 5 / 4, width / 2)};
        }

        static Plane plane(ByteBuffer buffer, int offset, int rowStride) {
            // Duplicating and then slicing gives each plane a buffer that starts at its offset and
            // shares the codec buffer's content, while the codec buffer's own position stays put.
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
                    // A pixel stride of 1 marks the planes as planar, not interleaved.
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

        /**
         * The buffer belongs to the codec, so closing releases nothing.
         */
        @Override
        public void close() {
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        /**
         * The whole file, so samples can be copied by offset. Each sample is a long[] of offset,
         * size, time in microseconds and a sync flag, as used below.
         */
        private byte[] data = new byte[0];
        private List<MediaFiles.Track> tracks = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        /** The samples of the selected tracks in time order: {track, index}. */
        private final List<int[]> order = new ArrayList<>();
        /**
         * Position in order; getSampleTime, getSampleTrackIndex and readSampleData all read the
         * sample at this position.
         */
        private int at;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            open(MediaStoreProvider.file(Uri.parse(path)));
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            open(MediaStoreProvider.file(uri));
        }

        private void open(File file) throws IOException {
            if (file == null || !file.isFile()) {
                throw new IOException("cannot open " + file);
            }
            tracks = MediaFiles.read(file);
            // The whole file is read into memory before any sample is asked for.
            data = java.nio.file.Files.readAllBytes(file.toPath());
            // The check comes after reading, so a file that parses to no tracks still fails to
            // open.
            if (tracks.isEmpty()) {
                throw new IOException("no media in " + file);
            }
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return tracks.get(index).format();
        }

        @Implementation
        protected void selectTrack(int index) {
            // Selecting a track twice changes nothing; each real change rebuilds order and rewinds
            // to its first sample.
            if (!selected.contains(index)) {
                selected.add(index);
                arrange();
            }
        }

        @Implementation
        protected void unselectTrack(int index) {
            // Integer.valueOf makes this remove the element equal to index, not the element at
            // that position.
            selected.remove(Integer.valueOf(index));
            arrange();
        }

        private void arrange() {
            order.clear();
            for (int track : selected) {
                for (int i = 0; i < tracks.get(track).samples.size(); i++) {
                    order.add(new int[]{track, i});
                }
            }
            // List.sort is stable, so samples with equal times keep the order their tracks were
            // selected; with video and audio both at 0, the first-selected track's sample comes
            // first.
            order.sort(Comparator.comparingLong(s -> sample(s)[2]));
            at = 0;
        }

        private long[] sample(int[] s) {
            return tracks.get(s[0]).samples.get(s[1]);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Past the last sample the result is -1, as the platform returns.
            if (at >= order.size()) {
                return -1;
            }
            long[] sample = sample(order.get(at));
            // Clearing first lifts the old limit so the put fits; afterwards the data lies between
            // position offset and limit offset + size.
            buffer.clear();
            buffer.position(offset);
            buffer.put(data, (int) sample[0], (int) sample[1]);
            buffer.limit(offset + (int) sample[1]);
            buffer.position(offset);
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(tracks.get(order.get(at)[0]).mime)) {
                // H.264 as the phone's extractor hands it out: a start code before each NAL unit
                for (int i = offset, length; i + 4 <= buffer.limit(); i += 4 + Math.max(0, length)) {
                    length = buffer.getInt(i);
                    buffer.putInt(i, 1);
                }
            }
            return (int) sample[1];
        }

        @Implementation
        protected long getSampleTime() {
            return at < order.size() ? sample(order.get(at))[2] : -1;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return at < order.size() ? order.get(at)[0] : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return at < order.size() && sample(order.get(at))[3] != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            // Moving past the end keeps counting up, and every later call returns false.
            at++;
            return at < order.size();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Lands on the last sync sample at or before timeUs, whatever the mode; if none
            // qualifies, on the first sample. With sync samples at 0 and 1,000,000, a seek to
            // 1,500,000 lands on the one at 1,000,000.
            at = 0;
            for (int i = 0; i < order.size(); i++) {
                long[] sample = sample(order.get(i));
                if (sample[3] != 0 && sample[2] <= timeUs) {
                    at = i;
                }
            }
        }

        @Implementation
        protected void release() {
            // After release the extractor has no tracks and no order, so reads return -1 and the
            // track count is 0.
            tracks = new ArrayList<>();
            order.clear();
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        /**
         * Kept so that duration and frame reads can return to the file.
         */
        private File file;
        private List<MediaFiles.Track> tracks = new ArrayList<>();

        @Implementation
        protected void setDataSource(String path) {
            open(MediaStoreProvider.file(Uri.parse(path)));
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            open(MediaStoreProvider.file(uri));
        }

        private void open(File f) {
            // A failure here is an IllegalArgumentException, whereas Extractor throws an
            // IOException.
            if (f == null || !f.isFile()) {
                throw new IllegalArgumentException("cannot open " + f);
            }
            file = f;
            try {
                tracks = MediaFiles.read(f);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Returns the first track whose mime starts with kind, or null if there is none.
         */
        private MediaFiles.Track track(String kind) {
            for (MediaFiles.Track track : tracks) {
                if (track.mime.startsWith(kind)) {
                    return track;
                }
            }
            return null;
        }

        @Implementation
        protected String extractMetadata(int key) {
            MediaFiles.Track video = track("video/");
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return tracks.isEmpty() ? null : String.valueOf(MediaFiles.durationMs(file));
                case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                    return video != null ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                    return track("audio/") != null ? "yes" : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return video != null ? String.valueOf(video.width) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return video != null ? String.valueOf(video.height) : null;
                case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                    // A file with any video reports video/mp4; an audio-only file reports its
                    // first track's mime.
                    return tracks.isEmpty() ? null : video != null ? "video/mp4" : tracks.get(0).mime;
                default:
                    return null;
            }
        }

        /** A picture of a JPEG video; other video is not decoded here. */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            MediaFiles.Track video = track("video/");
            // Only a non-empty MJPEG track gives pictures; every other case returns null.
            if (video == null || !video.mime.equals(MediaFiles.MJPEG) || video.samples.isEmpty()) {
                return null;
            }
            // Keeps the last sample in list order whose time is at or before timeUs, whatever the
            // option; before every sample, the first one is used.
            long[] pick = video.samples.get(0);
            for (long[] sample : video.samples) {
                if (sample[2] <= timeUs) {
                    pick = sample;
                }
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                // Only that one sample's bytes are read, using its offset and size.
                byte[] jpeg = new byte[(int) pick[1]];
                in.seek(pick[0]);
                in.readFully(jpeg);
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } catch (IOException e) {
                // A read error gives null, the same as having no frame.
                return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs) {
            return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            Bitmap frame = getFrameAtTime(timeUs, option);
            // The picked frame is scaled with filtering; when there is no frame, the result is
            // null.
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        }

        @Implementation
        protected void release() {
            tracks = new ArrayList<>();
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        /**
         * Only one of file and fd is set, depending on the constructor; stop checks file for null
         * to choose between them.
         */
        private File file;
        private FileDescriptor fd;
        /**
         * Parallel lists indexed by the number addTrack returns: the track's format, its sample
         * bytes, and a {time, sync} pair for each sample.
         */
        private final List<MediaFiles.Track> tracks = new ArrayList<>();
        private final List<List<byte[]>> data = new ArrayList<>();
        private final List<List<long[]>> times = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) {
            file = new File(path);
        }

        @Implementation
        protected void __constructor__(FileDescriptor fd, int format) {
            this.fd = fd;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            MediaFiles.Track track = new MediaFiles.Track();
            track.mime = format.getString(MediaFormat.KEY_MIME);
            // Any track that is not audio is read as video and must carry a width and height.
            if (track.mime.startsWith("audio/")) {
                track.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                track.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                track.width = format.getInteger(MediaFormat.KEY_WIDTH);
                track.height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            for (String key : new String[]{"csd-0", "csd-1"}) {
                if (format.containsKey(key)) {
                    // Duplicating leaves the caller's csd buffer position untouched.
                    ByteBuffer csd = format.getByteBuffer(key).duplicate();
                    byte[] bytes = new byte[csd.remaining()];
                    csd.get(bytes);
                    if (track.mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        // AVC parameter sets go to avcSample with the track, and the stream it
                        // writes to is thrown away.
                        MediaFiles.avcSample(track, bytes, new ByteArrayOutputStream());
                    } else {
                        // For other mimes only csd-0 is stored; csd-1 leaves csd as it was.
                        track.csd = key.equals("csd-0") ? bytes : track.csd;
                    }
                }
            }
            tracks.add(track);
            data.add(new ArrayList<>());
            times.add(new ArrayList<>());
            return tracks.size() - 1;
        }

        /**
         * Does nothing, so writeSampleData works whether or not start was called.
         */
        @Implementation
        protected void start() {
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // The bytes are copied, so later changes to the caller's buffer do not alter what gets
            // written.
            byte[] sample = new byte[info.size];
            ByteBuffer in = buffer.duplicate();
            in.limit(info.offset + info.size);
            in.position(info.offset);
            in.get(sample);
            // Audio samples are always sync; video samples are sync when flagged as key frames.
            boolean sync = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || tracks.get(track).mime.startsWith("audio/");
            if (tracks.get(track).mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                ByteArrayOutputStream units = new ByteArrayOutputStream();
                // avcSample may also mark the sample as sync, and the sample is replaced by the
                // units it writes.
                sync |= MediaFiles.avcSample(tracks.get(track), sample, units);
                sample = units.toByteArray();
            }
            data.get(track).add(sample);
            times.get(track).add(new long[]{info.presentationTimeUs, sync ? 1 : 0});
        }

        /** Writes the file; one handed over as a descriptor stays open for its owner to close. */
        @Implementation
        protected void stop() throws IOException {
            if (file == null) {
                // This stream is not closed here, so the descriptor stays open.
                MediaFiles.writeMp4(new FileOutputStream(fd), tracks, data, times);
                return;
            }
            // With a path, the file is created or overwritten and closed once written.
            try (FileOutputStream out = new FileOutputStream(file)) {
                MediaFiles.writeMp4(out, tracks, data, times);
            }
        }

        /**
         * Everything is written in stop, so release has nothing left to do.
         */
        @Implementation
        protected void release() {
        }
    }
}
