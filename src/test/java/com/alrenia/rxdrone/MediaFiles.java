/*
 * Reads MP4 and MP3 files into Track objects whose rows are {offset, size, timeUs, sync}, and
 * writes Track objects back out as an MP4. read() looks for an ftyp box and otherwise tries MP3
 * frames. boxes() walks the MP4 box tree, gathering each trak's tables in a Tables object that
 * samples() then expands into one row per sample. writeMp4() writes ftyp, one mdat of all sample
 * bytes, and a moov from trak() and sampleEntry(), putting each field where the reader here looks
 * for it.
 */
package com.alrenia.rxdrone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media parsers, as far as its media framework needs them here (Robolectric has
 * none): reads the tracks and samples of an MP4 (ISO BMFF) or MP3 file, writes an MP4 from
 * tracks and samples (what the phone's MediaMuxer does), and makes small media files for runs
 * and tests. Nothing is decoded: lengths, tracks and samples come from the file itself.
 */
final class MediaFiles {

    private MediaFiles() {
    }

    /** One track of a file: its format and its samples, in file order. */
    static final class Track {
        /**
         * A MIME type; format() and the writer split audio from video on its "audio/" prefix.
         */
        String mime;
        /**
         * Video uses width and height, and audio uses sampleRate and channels; each stays 0 when
         * the file gives none.
         */
        int width, height, sampleRate, channels;
        /** Audio: the decoder's configuration; H.264: its parameter sets (without start codes). */
        byte[] csd, sps, pps;
        /**
         * mp3() and samples() append the rows in file order, with sync set to 1 or 0.
         */
        final List<long[]> samples = new ArrayList<>(); // {offset, size, timeUs, sync}

        /**
         * Takes the last sample's time plus the mean gap between samples: samples at 0, 100 000
         * and 200 000 µs give 200 000 + 200 000 / 2 = 300 000 µs. One sample gives frameUs(), and
         * none gives 0.
         */
        long durationUs() {
            if (samples.isEmpty()) {
                return 0;
            }
            long last = samples.get(samples.size() - 1)[2];
            return samples.size() > 1 ? last + (last / (samples.size() - 1)) : frameUs();
        }

        private long frameUs() {
            // One frame's length is 1152 samples for MP3 and 1024 otherwise, over the rate: 1152 ×
            // 1 000 000 / 44 100 = 26 122 µs. With no rate it is 33 333 µs.
            return sampleRate > 0 ? (mime.equals(MediaFormat.MIMETYPE_AUDIO_MPEG) ? 1152 : 1024) * 1_000_000L / sampleRate : 33_333;
        }

        MediaFormat format() {
            MediaFormat format = mime.startsWith("audio/") ? MediaFormat.createAudioFormat(mime, sampleRate, channels)
                    : MediaFormat.createVideoFormat(mime, width, height);
            format.setLong(MediaFormat.KEY_DURATION, durationUs());
            if (csd != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
            }
            // The H.264 parameter sets go in csd-0 and csd-1, each after a 4-byte start code,
            // replacing any csd-0 set above; pps must be set whenever sps is.
            if (sps != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(startCode(sps)));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(startCode(pps)));
            }
            return format;
        }
    }

    /** The tracks of an MP4 or MP3 file; none for any other file. */
    static List<Track> read(File file) throws IOException {
        // The file is read whole, and the sample offsets in each Track are positions in these
        // bytes, that is, in the file.
        byte[] data = Files.readAllBytes(file.toPath());
        List<Track> tracks = new ArrayList<>();
        // An MP4 has "ftyp" as its first box's type (bytes 4 to 7); anything else is tried as MP3,
        // and a file that is neither gives an empty list.
        if (data.length > 8 && type(data, 4).equals("ftyp")) {
            // t is null at the top level until a trak opens a Tables.
            boxes(data, 0, data.length, tracks, null);
        } else {
            Track mp3 = mp3(data);
            if (mp3 != null) {
                tracks.add(mp3);
            }
        }
        return tracks;
    }

    /** The length of a media file in ms, 0 when it has none. */
    static long durationMs(File file) {
        // Takes the longest track, and an unreadable file gives 0, as a file with no tracks does.
        long us = 0;
        try {
            for (Track track : read(file)) {
                us = Math.max(us, track.durationUs());
            }
        } catch (IOException e) {
            return 0;
        }
        // Integer division drops the rest: 300 999 µs gives 300 ms.
        return us / 1000;
    }

    // ---------------------------------------------------------------- MP3

    private static final int[][] BITRATES = { // kbps: MPEG-1 layer III, MPEG-2/2.5 layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * Rates for index 0 to 2 of MPEG-1; mp3() halves them for MPEG-2 and quarters them for
     * MPEG-2.5. BITRATES' row is picked by the same version and its column by the header's 4-bit
     * index.
     */
    private static final int[] RATES = {44100, 48000, 32000};

    /**
     * Walks the frames from the file's start, or from after an ID3v2 tag, until the end, a byte
     * pair with no frame sync, or a header it can't use; it returns null when it found no frame.
     */
    private static Track mp3(byte[] d) {
        int at = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            // The ID3v2 size is four bytes of 7 bits each, after the 10-byte tag header: bytes 00
            // 00 02 01 give 2 × 128 + 1 = 257, so the frames start at 267.
            at = 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F));
        }
        Track track = new Track();
        track.mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
        long samples = 0;
        // A frame starts with 11 set bits: the byte 0xFF, then the top three bits of the next
        // byte.
        while (at + 4 <= d.length && (d[at] & 0xFF) == 0xFF && (d[at + 1] & 0xE0) == 0xE0) {
            int version = (d[at + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = (d[at + 1] >> 1) & 3;
            // The & after each shift drops the sign the byte carries into int, so 0x90 still gives
            // bitrate index 9.
            int bitrate = (d[at + 2] >> 4) & 15, rate = (d[at + 2] >> 2) & 3, padding = (d[at + 2] >> 1) & 1;
            // Stops at the reserved version 1, any layer but III (layer bits 1), bitrate index 0
            // or 15, or the reserved rate index 3.
            if (version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                break;
            }
            int sampleRate = RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int perFrame = version == 3 ? 1152 : 576;
            // Frame bytes are samples / 8 × kbps × 1000 / rate, plus one padding byte: 144 × 128
            // 000 / 44 100 = 417.
            int length = perFrame / 8 * BITRATES[version == 3 ? 0 : 1][bitrate] * 1000 / sampleRate + padding;
            track.sampleRate = sampleRate;
            // Channel mode 3 is mono; every other mode counts as two channels.
            track.channels = ((d[at + 3] >> 6) & 3) == 3 ? 1 : 2;
            // A last frame cut short by the file's end keeps only the bytes left. Each frame is a
            // sync sample timed by the samples before it: the second frame starts at 1152 × 1 000
            // 000 / 44 100 = 26 122 µs.
            track.samples.add(new long[]{at, Math.min(length, d.length - at), samples * 1_000_000L / sampleRate, 1});
            // Counting samples, not adding µs per frame, keeps each frame's rounding from adding
            // up.
            samples += perFrame;
            at += length;
        }
        return track.samples.isEmpty() ? null : track;
    }

    // ---------------------------------------------------------------- MP4 reading

    private static String type(byte[] d, int at) {
        // ISO-8859-1 maps each byte to one char, so any four bytes give a four-character type.
        return new String(d, at, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static long u32(byte[] d, int at) {
        // Big-endian and unsigned: the first byte is widened with 0xFFL, so values of 2^31 and up
        // stay positive.
        return (d[at] & 0xFFL) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | (d[at + 3] & 0xFF);
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 0xFF) << 8 | (d[at + 1] & 0xFF);
    }

    /** Per track while reading: timescale, and the sample tables. */
    private static final class Tables {
        /**
         * Stays 1 until an mdhd sets it.
         */
        long timescale = 1;
        /**
         * sizes come from stsz, chunks are the offsets from stco or co64, and durations are per
         * sample from stts.
         */
        long[] sizes, chunks, durations;
        long[][] toChunk; // {first chunk, samples per chunk}
        /**
         * sync holds 1-based sample numbers from stss; it is null when the track has no stss,
         * which samples() reads as every sample being sync.
         */
        java.util.Set<Long> sync;
    }

    /**
     * Walks the boxes between from and to, recursing into containers with the same Tables and
     * filling tracks and t as it goes.
     */
    private static void boxes(byte[] d, int from, int to, List<Track> tracks, Tables t) {
        for (int at = from; at + 8 <= to; ) {
            long size = u32(d, at);
            int header = 8;
            // Size 1 means a 64-bit size follows the type, so the header is 16 bytes; size 0 means
            // the box runs to the end of the range.
            if (size == 1) {
                size = u32(d, at + 8) << 32 | u32(d, at + 12);
                header = 16;
            } else if (size == 0) {
                size = to - at;
            }
            // A box too short for its header, or running past its parent, stops the walk at this
            // level and keeps what was read before it.
            if (size < header || at + size > to) {
                return;
            }
            String type = type(d, at + 4);
            int body = at + header, end = (int) (at + size);
            switch (type) {
                // These four types are containers whose children are read here; any type not
                // listed is skipped whole.
                case "moov": case "mdia": case "minf": case "stbl":
                    boxes(d, body, end, tracks, t);
                    break;
                case "trak": {
                    Track track = new Track();
                    Tables tables = new Tables();
                    // The track is added before its children are read, since stsd finds it as the
                    // list's last entry.
                    tracks.add(track);
                    boxes(d, body, end, tracks, tables);
                    // A trak with no sample entry or no stsz is removed, so read() returns only
                    // tracks that have both.
                    if (track.mime == null || tables.sizes == null) {
                        tracks.remove(track);
                    } else {
                        samples(track, tables);
                    }
                    break;
                }
                case "mdhd":
                    // A version 1 mdhd has 64-bit times, so the timescale sits at offset 20 after
                    // the version and flags, not at 12.
                    t.timescale = u32(d, body + (d[body] == 1 ? 20 : 12));
                    break;
                case "stsd":
                    // body + 8 skips the version, the flags and the entry count; only the first
                    // sample entry is read.
                    sampleEntry(d, body + 8, tracks.get(tracks.size() - 1));
                    break;
                case "stts": {
                    List<Long> durations = new ArrayList<>();
                    // Each {count, delta} run becomes one duration per sample: {3, 3000} gives
                    // 3000, 3000, 3000.
                    for (int i = 0, n = (int) u32(d, body + 4); i < n; i++) {
                        for (long k = u32(d, body + 8 + 8 * i); k > 0; k--) {
                            durations.add(u32(d, body + 12 + 8 * i));
                        }
                    }
                    t.durations = durations.stream().mapToLong(Long::longValue).toArray();
                    break;
                }
                case "stss":
                    t.sync = new java.util.HashSet<>();
                    for (int i = 0, n = (int) u32(d, body + 4); i < n; i++) {
                        t.sync.add(u32(d, body + 8 + 4 * i));
                    }
                    break;
                case "stsz": {
                    long fixed = u32(d, body + 4);
                    int n = (int) u32(d, body + 8);
                    t.sizes = new long[n];
                    for (int i = 0; i < n; i++) {
                        // A non-zero fixed size means every sample has that size, and no
                        // per-sample table follows it.
                        t.sizes[i] = fixed != 0 ? fixed : u32(d, body + 12 + 4 * i);
                    }
                    break;
                }
                case "stsc": {
                    int n = (int) u32(d, body + 4);
                    t.toChunk = new long[n][];
                    for (int i = 0; i < n; i++) {
                        // Each run keeps {first chunk, samples per chunk} and skips its sample
                        // description index.
                        t.toChunk[i] = new long[]{u32(d, body + 8 + 12 * i), u32(d, body + 12 + 12 * i)};
                    }
                    break;
                }
                case "stco": case "co64": {
                    int n = (int) u32(d, body + 4);
                    t.chunks = new long[n];
                    for (int i = 0; i < n; i++) {
                        // stco holds 32-bit offsets and co64 holds 64-bit ones.
                        t.chunks[i] = type.equals("stco") ? u32(d, body + 8 + 4 * i)
                                : u32(d, body + 8 + 8 * i) << 32 | u32(d, body + 12 + 8 * i);
                    }
                    break;
                }
                default:
                    break;
            }
            at = end;
        }
    }

    /**
     * Reads one sample entry: its four-character format picks the MIME type, then fixed offsets
     * give the channels and rate, or the width, height and the avcC's parameter sets.
     */
    private static void sampleEntry(byte[] d, int at, Track track) {
        String format = type(d, at + 4);
        // body points at the 6 reserved bytes and the data reference index that open every sample
        // entry.
        int body = at + 8;
        switch (format) {
            case "avc1": case "avc3": track.mime = MediaFormat.MIMETYPE_VIDEO_AVC; break;
            case "hvc1": case "hev1": track.mime = MediaFormat.MIMETYPE_VIDEO_HEVC; break;
            case "mp4v": track.mime = MediaFormat.MIMETYPE_VIDEO_MPEG4; break;
            case "jpeg": track.mime = MJPEG; break;
            case ".mp3": track.mime = MediaFormat.MIMETYPE_AUDIO_MPEG; break;
            case "mp4a": {
                // the object type in the esds box: 0x40 AAC, 0x69/0x6B MP3
                int oti = 0x40;
                // esds is looked for after the 28 bytes of audio fields and within the entry's own
                // size. Inside it, tag 0x04 is followed by one length byte and then the object
                // type.
                for (int i = body + 28; i + 12 < at + (int) u32(d, at); i++) {
                    if (type(d, i).equals("esds")) {
                        for (int j = i + 8; j < i + 40; j++) {
                            if (d[j] == 0x04) {
                                oti = d[j + 2] & 0xFF;
                                break;
                            }
                        }
                        break;
                    }
                }
                // 0x69 and 0x6B are read as MP3; any other type, or no esds at all, is read as
                // AAC.
                track.mime = oti == 0x69 || oti == 0x6B ? MediaFormat.MIMETYPE_AUDIO_MPEG : MediaFormat.MIMETYPE_AUDIO_AAC;
                break;
            }
            default:
                // Other formats get a MIME type from the type itself: one starting with s or a is
                // audio, so samr gives audio/samr, and the rest are video.
                track.mime = format.startsWith("s") || format.startsWith("a") ? "audio/" + format.trim() : "video/" + format.trim();
        }
        if (track.mime.startsWith("audio/")) {
            track.channels = u16(d, body + 16);
            // After 8 reserved bytes and 8 of version, revision and vendor come the channel count,
            // then at offset 24 the rate in 16.16 fixed point, whose top 16 bits are the integer
            // part.
            track.sampleRate = (int) (u32(d, body + 24) >>> 16);
        } else {
            track.width = u16(d, body + 24);
            track.height = u16(d, body + 26);
            // avcC: its first SPS and PPS, each after a 16-bit length
            int avcC = body + 78 + 8;
            // The low 5 bits of avcC byte 5 count the SPS; with none, sps and pps stay null.
            if (avcC + 8 < d.length && type(d, avcC - 4).equals("avcC") && (d[avcC + 5] & 0x1F) > 0) {
                // The SPS length is at offset 6 and its bytes at 8; after them come the PPS count,
                // the PPS length at 9 + sps, and its bytes at 11 + sps.
                int sps = u16(d, avcC + 6), pps = u16(d, avcC + 9 + sps);
                track.sps = java.util.Arrays.copyOfRange(d, avcC + 8, avcC + 8 + sps);
                track.pps = java.util.Arrays.copyOfRange(d, avcC + 11 + sps, avcC + 11 + sps + pps);
            }
        }
    }

    /**
     * Expands the tables chunk by chunk; the samples of a chunk lie back to back from the chunk's
     * offset.
     */
    private static void samples(Track track, Tables t) {
        int sample = 0;
        long time = 0;
        for (int chunk = 0; chunk < t.chunks.length; chunk++) {
            long perChunk = 0;
            // stsc runs come in rising first-chunk order, so the last run starting at or before
            // this 1-based chunk gives its samples per chunk.
            for (long[] run : t.toChunk) {
                if (run[0] <= chunk + 1) {
                    perChunk = run[1];
                }
            }
            long offset = t.chunks[chunk];
            for (long k = 0; k < perChunk && sample < t.sizes.length; k++, sample++) {
                boolean sync = t.sync == null || t.sync.contains((long) sample + 1);
                // At timescale 90 000, a sample after one of 3000 units starts at 3000 × 1 000 000
                // / 90 000 = 33 333 µs.
                track.samples.add(new long[]{offset, t.sizes[sample], time * 1_000_000L / t.timescale, sync ? 1 : 0});
                offset += t.sizes[sample];
                // A sample with no stts duration adds 0, so later samples share its time.
                time += t.durations != null && sample < t.durations.length ? t.durations[sample] : 0;
            }
        }
    }

    // ---------------------------------------------------------------- MP4 writing

    /** Video of JPEG pictures (QuickTime's Photo-JPEG sample entry). */
    static final String MJPEG = "video/mjpeg";

    /**
     * Writes an MP4 with these tracks; each sample is its bytes and {timeUs, sync}. The sample
     * data goes into one mdat, the tables into moov after it.
     */
    static void writeMp4(java.io.OutputStream file, List<Track> tracks, List<List<byte[]>> data, List<List<long[]>> times) throws IOException {
        DataOutputStream out = new DataOutputStream(file);
        byte[] ftyp = box("ftyp", "isom".getBytes(), new byte[]{0, 0, 2, 0}, "isommp41".getBytes());
        // The first sample byte follows ftyp and the 8-byte mdat header. Each sample's offset in
        // the file is counted from there, track after track, so trak() can list the offsets before
        // the samples are written.
        long at = ftyp.length + 8;
        List<long[]> offsets = new ArrayList<>();
        for (List<byte[]> samples : data) {
            long[] offset = new long[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                offset[i] = at;
                at += samples.get(i).length;
            }
            offsets.add(offset);
        }
        out.write(ftyp);
        // The mdat size is its 8-byte header plus all sample bytes, which is at minus ftyp's
        // length.
        out.writeInt((int) (at - ftyp.length));
        out.writeBytes("mdat");
        for (List<byte[]> samples : data) {
            for (byte[] sample : samples) {
                out.write(sample);
            }
        }
        long longest = 0;
        ByteArrayOutputStream traks = new ByteArrayOutputStream();
        for (int i = 0; i < tracks.size(); i++) {
            long us = duration(times.get(i));
            longest = Math.max(longest, us);
            // Track ids start at 1; each trak gets its own duration, and the longest one sets the
            // movie's.
            traks.write(trak(i + 1, tracks.get(i), data.get(i), times.get(i), offsets.get(i), us));
        }
        // mvhd uses timescale 1000, so its duration is in ms. It carries rate and volume 1.0 in
        // fixed point, the identity matrix, and the next free track id, one past the last.
        out.write(box("moov", box("mvhd", ints(0, 0, 0, 1000, (int) (longest / 1000), 0x10000, 0x01000000, 0, 0,
                0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0, tracks.size() + 1)), traks.toByteArray()));
        // Flushes to the caller's stream, which stays open.
        out.flush();
    }

    /**
     * An H.264 access unit as MP4 keeps it: each NAL unit after its 4-byte length, the parameter
     * sets kept apart in the track (its avcC); true when it holds an IDR picture. Start-code
     * (Annex B) units are converted, others are taken as they are.
     */
    static boolean avcSample(Track track, byte[] unit, ByteArrayOutputStream out) {
        // A unit without a 00 00 01 or 00 00 00 01 prefix is copied as it is, and its IDR flag
        // comes from the NAL type in byte 4, after a 4-byte length.
        if (!(unit.length > 4 && unit[0] == 0 && unit[1] == 0 && (unit[2] == 1 || unit[2] == 0 && unit[3] == 1))) {
            out.write(unit, 0, unit.length);
            return unit.length > 4 && (unit[4] & 0x1F) == 5;
        }
        // For example, 00 00 00 01 67…, 00 00 00 01 68…, 00 00 01 65… keeps the SPS and PPS,
        // writes one length-prefixed NAL and returns true.
        boolean idr = false;
        List<Integer> starts = new ArrayList<>();
        // Each 00 00 01 marks a NAL that starts right after it; a 4-byte start code is found by
        // its last three bytes.
        for (int i = 0; i + 2 < unit.length; i++) {
            if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        for (int n = 0; n < starts.size(); n++) {
            // A NAL runs to 3 bytes before the next start. Trailing zeros are then trimmed, which
            // drops the first zero of a 4-byte start code; the last NAL runs to the end untrimmed.
            int from = starts.get(n), to = n + 1 < starts.size() ? starts.get(n + 1) - 3 : unit.length;
            while (n + 1 < starts.size() && to > from && unit[to - 1] == 0) {
                to--;
            }
            byte[] nal = java.util.Arrays.copyOfRange(unit, from, to);
            int type = nal[0] & 0x1F;
            // Only the first SPS (type 7) and the first PPS (type 8) are kept, for the avcC, and
            // neither goes into the sample.
            track.sps = type == 7 && track.sps == null ? nal : track.sps;
            track.pps = type == 8 && track.pps == null ? nal : track.pps;
            if (type == 7 || type == 8) {
                continue;
            }
            // Type 5, an IDR slice, makes the sample a sync sample.
            idr |= type == 5;
            // Four big-endian length bytes match the 4-byte NAL lengths that the avcC declares;
            // each write keeps only the low 8 bits of its int.
            out.write(nal.length >>> 24);
            out.write(nal.length >>> 16);
            out.write(nal.length >>> 8);
            out.write(nal.length);
            out.write(nal, 0, nal.length);
        }
        return idr;
    }

    /** A NAL unit after a start code, as csd-0/csd-1 carry parameter sets. */
    static byte[] startCode(byte[] nal) {
        // The new array starts zeroed, so setting byte 3 gives the prefix 00 00 00 01.
        byte[] out = new byte[nal.length + 4];
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /**
     * Works like durationUs(), but one sample gives its own time. 60 pictures 100 000 µs apart
     * give 5 900 000 + 5 900 000 / 59 = 6 000 000 µs.
     */
    private static long duration(List<long[]> times) {
        if (times.isEmpty()) {
            return 0;
        }
        long last = times.get(times.size() - 1)[0];
        return times.size() > 1 ? last + last / (times.size() - 1) : last;
    }

    private static byte[] trak(int id, Track track, List<byte[]> data, List<long[]> times, long[] offsets, long us) throws IOException {
        boolean audio = track.mime.startsWith("audio/");
        // Audio is timed in its sample rate; everything else uses 90 000 units a second.
        int scale = audio && track.sampleRate > 0 ? track.sampleRate : 90000;
        // tkhd flags 7 mark the track enabled, in the movie and in the preview. Its duration is in
        // the movie's ms, volume is 1.0 only for audio, and width and height are 16.16.
        byte[] tkhd = box("tkhd", ints(0x7, 0, 0, id, 0, (int) (us / 1000), 0, 0, 0, audio ? 0x01000000 : 0, 0x10000, 0, 0, 0,
                0x10000, 0, 0, 0, 0x40000000, track.width << 16, track.height << 16));
        // mdhd gives the duration in the track's scale: 6 000 000 µs at 90 000 is 540 000.
        byte[] mdhd = box("mdhd", ints(0, 0, 0, scale, (int) (us * scale / 1_000_000)), new byte[]{0x55, (byte) 0xC4, 0, 0});
        byte[] hdlr = box("hdlr", ints(0, 0), (audio ? "soun" : "vide").getBytes(), ints(0, 0, 0), new byte[]{0});
        ByteArrayOutputStream stts = new ByteArrayOutputStream(), stsz = new ByteArrayOutputStream(),
                stco = new ByteArrayOutputStream(), stss = new ByteArrayOutputStream();
        DataOutputStream tts = new DataOutputStream(stts), tsz = new DataOutputStream(stsz), tco = new DataOutputStream(stco),
                tss = new DataOutputStream(stss);
        int syncs = 0;
        for (int i = 0; i < data.size(); i++) {
            // Each sample lasts until the next sample's time; the last lasts until the track's
            // duration.
            long next = i + 1 < times.size() ? times.get(i + 1)[0] : us;
            // One stts run per sample, each of count 1: at 90 000, samples 100 000 µs apart get a
            // delta of 9000.
            tts.writeInt(1);
            tts.writeInt((int) ((next - times.get(i)[0]) * scale / 1_000_000));
            tsz.writeInt(data.get(i).length);
            tco.writeInt((int) offsets[i]);
            // stss lists the 1-based numbers of samples whose sync flag isn't 0.
            if (times.get(i)[1] != 0) {
                tss.writeInt(i + 1);
                syncs++;
            }
        }
        // Audio gets no stss, which the reader takes as every sample being sync. stsc has one run
        // of one sample per chunk, so stco lists each sample's own offset.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sampleEntry(track)),
                box("stts", ints(0, data.size()), stts.toByteArray()),
                audio ? new byte[0] : box("stss", ints(0, syncs), stss.toByteArray()),
                box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(0, 0, data.size()), stsz.toByteArray()),
                box("stco", ints(0, data.size()), stco.toByteArray()));
        byte[] header = audio ? box("smhd", ints(0, 0)) : box("vmhd", ints(1, 0, 0));
        // One data reference with flags 1 means the media is in this same file.
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", header, dinf, stbl)));
    }

    /**
     * Every sample entry starts with 6 reserved bytes and data reference index 1, then audio or
     * visual fields at the offsets that sampleEntry(d, at, track) reads back.
     */
    private static byte[] sampleEntry(Track track) throws IOException {
        byte[] reserved = {0, 0, 0, 0, 0, 0, 0, 1};
        if (track.mime.startsWith("audio/")) {
            boolean mp3 = track.mime.equals(MediaFormat.MIMETYPE_AUDIO_MPEG);
            byte[] info = track.csd != null ? track.csd : new byte[0];
            // The object type is 0x6B for MP3 and 0x40 otherwise, values the reader maps back to
            // the same MIME types. Tag 5 is added only when the track has csd.
            byte[] decoder = descriptor(4, new byte[]{(byte) (mp3 ? 0x6B : 0x40), 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    info.length > 0 ? descriptor(5, info) : new byte[0]);
            byte[] esds = box("esds", ints(0), descriptor(3, new byte[]{0, 1, 0}, decoder, descriptor(6, new byte[]{2})));
            // The rate is shifted into 16.16. For 48 000 the int turns negative, but its four
            // bytes don't change, and the reader's >>> 16 gets 48 000 back.
            return box("mp4a", reserved, ints(0, 0), new byte[]{0, (byte) track.channels, 0, 16}, ints(0, track.sampleRate << 16), esds);
        }
        // Any video type other than MJPEG, AVC and HEVC is written as mp4v.
        String format = track.mime.equals(MJPEG) ? "jpeg" : track.mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? "avc1"
                : track.mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) ? "hvc1" : "mp4v";
        // avcC copies the profile, compatibility and level from SPS bytes 1 to 3; 0xFF declares
        // 4-byte NAL lengths and 0xE1 one SPS, followed by one PPS. With no SPS, the box is left
        // out.
        byte[] avcC = track.sps == null ? new byte[0] : box("avcC", new byte[]{1, track.sps[1], track.sps[2], track.sps[3], (byte) 0xFF,
                (byte) 0xE1, (byte) (track.sps.length >> 8), (byte) track.sps.length}, track.sps,
                new byte[]{1, (byte) (track.pps.length >> 8), (byte) track.pps.length}, track.pps);
        // Zeros, 16-bit width and height, 72 dpi twice in 16.16, one frame per sample, a 32-byte
        // empty name, depth 24 and -1 make 70 bytes. The avcC therefore starts 78 bytes after the
        // entry header, where the reader looks for it.
        return box(format, reserved, ints(0, 0, 0, 0), new byte[]{(byte) (track.width >> 8), (byte) track.width,
                (byte) (track.height >> 8), (byte) track.height}, ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32],
                new byte[]{0, 0x18, (byte) 0xFF, (byte) 0xFF}, avcC);
    }

    /**
     * A tag, one length byte, then the parts; the reader's object-type lookup at tag + 2 relies on
     * that single length byte.
     */
    private static byte[] descriptor(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(body.size());
        body.writeTo(out);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        // ByteBuffer is big-endian by default, the byte order MP4 fields use.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    /**
     * A box's 32-bit size includes its 8-byte header, so box("dinf", x) is 8 + x.length bytes.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        data.writeInt(size);
        data.writeBytes(type);
        for (byte[] part : parts) {
            data.write(part);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- media for runs and tests

    /**
     * Silent MP3 of the given length: MPEG-1 layer III frames, 44.1 kHz, 128 kbps, mono, with
     * zero side information (which decodes to silence).
     */
    static byte[] mp3(double seconds) {
        // 417 bytes is the frame length the parser computes for 128 kbps at 44 100 Hz without
        // padding. Only the 4-byte header is set, and the rest stays zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop runs while i < seconds × 44 100 / 1152, which rounds up: 8 s gives 306.25, so
        // 307 frames.
        for (int i = 0; i < seconds * 44100 / 1152; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** A JPEG picture with a word on it, in the given colour. */
    static byte[] jpeg(int width, int height, int color, String word) {
        // Fills the bitmap with the colour, then draws the word in white at a fifth of the height,
        // a tenth of the way in, with its baseline at mid height; the JPEG is saved at quality 80.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 5f);
        canvas.drawText(word, width / 10f, height / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** A video: JPEG pictures at 10 per second for the given seconds, with a silent MP3 sound track. */
    static void mp4(File file, int seconds, int color) throws IOException {
        // The video is MJPEG at 320×180, 10 pictures a second: picture i is at i × 100 000 µs and
        // labelled with its time, so 3 s gives 30 pictures, the last one at 2.9 s.
        Track video = new Track();
        video.mime = MJPEG;
        video.width = 320;
        video.height = 180;
        List<byte[]> pictures = new ArrayList<>();
        List<long[]> pictureTimes = new ArrayList<>();
        for (int i = 0; i < seconds * 10; i++) {
            pictures.add(jpeg(320, 180, color, String.format(java.util.Locale.ROOT, "%.1f s", i / 10.0)));
            pictureTimes.add(new long[]{i * 100_000L, 1});
        }
        // Parsing a fresh silent MP3 of the same length gives the audio Track its rate, channels
        // and frame rows. Its bytes are then cut from a second mp3(seconds), which comes out byte
        // for byte the same.
        Track audio = mp3(mp3(seconds));
        List<byte[]> frames = new ArrayList<>();
        List<long[]> frameTimes = new ArrayList<>();
        byte[] song = mp3(seconds);
        for (long[] sample : audio.samples) {
            frames.add(java.util.Arrays.copyOfRange(song, (int) sample[0], (int) (sample[0] + sample[1])));
            frameTimes.add(new long[]{sample[2], 1});
        }
        // try-with-resources closes the file after writeMp4, which only flushes it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            writeMp4(out, List.of(video, audio), List.of(pictures, frames), List.of(pictureTimes, frameTimes));
        }
    }

    /**
     * Fills a folder with a few small media files made here, named as the app names its own
     * captures: two photos (IMG_*.jpg), two videos (REC*.mp4) and a song.
     */
    static void make(File dir) throws IOException {
        dir.mkdirs();
        write(new File(dir, "IMG_20260101120000.jpg"), jpeg(640, 360, 0xFF1565C0, "photo 1"));
        write(new File(dir, "IMG_20260101120500.jpg"), jpeg(640, 360, 0xFF2E7D32, "photo 2"));
        // The two videos differ in length (6 and 3 s) and in colour.
        mp4(new File(dir, "REC_20260101121000.mp4"), 6, 0xFF6A1B9A);
        mp4(new File(dir, "REC_20260101121500.mp4"), 3, 0xFFC62828);
        write(new File(dir, "Test tone-Run song.mp3"), mp3(8));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
