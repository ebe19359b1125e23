package com.alrenia.rxdrone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone's media framework where Robolectric has no decoder or container code: the extractor,
 * the metadata reader and the muxer work on the real file (MediaFiles reads its tracks and
 * samples, the muxer writes a real MP4), the player takes each file's length from the file, and
 * the media scanner runs the platform's own code against the media store (MediaStoreProvider).
 * Codecs stay Robolectric's, which pass the bytes through: nothing is decoded or encoded.
 */
final class MediaShadows {

    private MediaShadows() {
    }

    /**
     * The player learns a file's length from the file, as its decoder would; the MP3 decoder and
     * AAC encoder that the app asks for take a phone's buffer sizes (they pass the bytes through).
     */
    static void playerAndCodecs() {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = MediaStoreProvider.file(Uri.parse(org.robolectric.util.ReflectionHelpers.<String>getField(source, "dataSource")));
            return new ShadowMediaPlayer.MediaInfo(file != null ? (int) MediaFiles.durationMs(file) : 0, 10);
        });
    }

    /** The platform's media scanner, not Robolectric's, which only notes the paths. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private byte[] data = new byte[0];
        private List<MediaFiles.Track> tracks = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        /** The samples of the selected tracks in time order: {track, index}. */
        private final List<int[]> order = new ArrayList<>();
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
            data = java.nio.file.Files.readAllBytes(file.toPath());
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
            if (!selected.contains(index)) {
                selected.add(index);
                arrange();
            }
        }

        @Implementation
        protected void unselectTrack(int index) {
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
            order.sort(Comparator.comparingLong(s -> sample(s)[2]));
            at = 0;
        }

        private long[] sample(int[] s) {
            return tracks.get(s[0]).samples.get(s[1]);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (at >= order.size()) {
                return -1;
            }
            long[] sample = sample(order.get(at));
            buffer.clear();
            buffer.position(offset);
            buffer.put(data, (int) sample[0], (int) sample[1]);
            buffer.limit(offset + (int) sample[1]);
            buffer.position(offset);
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
            at++;
            return at < order.size();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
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
            tracks = new ArrayList<>();
            order.clear();
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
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
                    return tracks.isEmpty() ? null : video != null ? "video/mp4" : tracks.get(0).mime;
                default:
                    return null;
            }
        }

        /** A picture of a JPEG video; other video is not decoded here. */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            MediaFiles.Track video = track("video/");
            if (video == null || !video.mime.equals(MediaFiles.MJPEG) || video.samples.isEmpty()) {
                return null;
            }
            long[] pick = video.samples.get(0);
            for (long[] sample : video.samples) {
                if (sample[2] <= timeUs) {
                    pick = sample;
                }
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] jpeg = new byte[(int) pick[1]];
                in.seek(pick[0]);
                in.readFully(jpeg);
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } catch (IOException e) {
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
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        }

        @Implementation
        protected void release() {
            tracks = new ArrayList<>();
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private File file;
        private final List<MediaFiles.Track> tracks = new ArrayList<>();
        private final List<List<byte[]>> data = new ArrayList<>();
        private final List<List<long[]>> times = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) {
            file = new File(path);
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            MediaFiles.Track track = new MediaFiles.Track();
            track.mime = format.getString(MediaFormat.KEY_MIME);
            if (track.mime.startsWith("audio/")) {
                track.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                track.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                track.width = format.getInteger(MediaFormat.KEY_WIDTH);
                track.height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            if (format.containsKey("csd-0")) {
                ByteBuffer csd = format.getByteBuffer("csd-0").duplicate();
                track.csd = new byte[csd.remaining()];
                csd.get(track.csd);
            }
            tracks.add(track);
            data.add(new ArrayList<>());
            times.add(new ArrayList<>());
            return tracks.size() - 1;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            byte[] sample = new byte[info.size];
            ByteBuffer in = buffer.duplicate();
            in.limit(info.offset + info.size);
            in.position(info.offset);
            in.get(sample);
            data.get(track).add(sample);
            times.get(track).add(new long[]{info.presentationTimeUs,
                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || tracks.get(track).mime.startsWith("audio/") ? 1 : 0});
        }

        @Implementation
        protected void stop() throws IOException {
            MediaFiles.writeMp4(file, tracks, data, times);
        }

        @Implementation
        protected void release() {
        }
    }
}
