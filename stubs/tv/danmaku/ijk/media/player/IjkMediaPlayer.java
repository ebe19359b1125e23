// Stand-in for the ijkplayer engine (Java over native libijkffmpeg/libijksdl/libijkplayer, not served
// by any registry). Files and the streams Android reads itself (http, rtsp) play through
// android.media.MediaPlayer; a source it cannot open is reported through OnErrorListener.
// A live source tcp://host:port (the app's SDP server) is read here: the SDP it serves names the
// RTP port of the video; JPEG over RTP (RFC 2435, payload 26, with in-band quantisation tables) is
// put back together into JPEG frames, decoded, and each frame is drawn onto the Surface given to
// setSurface. Prepared is reported once the first frame has come. Other payloads (H.264) are
// reported as an error: the stand-in has no decoder for them.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays through android.media.MediaPlayer unless the URI scheme is tcp; in that case a daemon
 * thread fetches the SDP and decodes RTP/JPEG itself. For a live source, start and pause only
 * decide whether frames are drawn. stop and release end the thread by clearing mLiveRunning and
 * closing the socket, which unblocks receive. Callbacks from that thread are posted to the main
 * looper.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private static final String TAG = "IjkMediaPlayer";
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int MEDIA_ERROR_IO = -1004;

    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // live source
    private Uri mLiveUri;
    private volatile Surface mSurface;
    private volatile boolean mLiveRunning;
    private volatile boolean mPlaying;
    private volatile DatagramSocket mRtpSocket;
    private volatile int mWidth, mHeight;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;

    /**
     * The engine here is android.media.MediaPlayer, so there is no native library to load.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Profiling and log levels belong to the native engine; the stand-in has none.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public static void native_setLogLevel(int level) {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        // A tcp URI is only stored here and opened in prepareAsync, so a failure to reach it shows
        // up later through OnErrorListener rather than as an IOException from this call.
        if ("tcp".equals(uri.getScheme())) {
            mLiveUri = uri;
        } else {
            mPlayer.setDataSource(context, uri);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
        if (mLiveUri == null) {
            mPlayer.setSurface(surface);
        }
    }

    @Override
    public void prepareAsync() {
        if (mLiveUri == null) {
            mPlayer.prepareAsync();
            return;
        }
        mLiveRunning = true;
        Thread thread = new Thread(this::playLive, "ijk-live");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void start() {
        if (mLiveUri != null) {
            mPlaying = true;
        } else {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mLiveUri != null) {
            mPlaying = false;
        } else {
            mPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mLiveUri != null) {
            stopLive();
        } else {
            mPlayer.stop();
        }
    }

    @Override
    public void release() {
        stopLive();
        mPlayer.release();
    }

    private void stopLive() {
        mLiveRunning = false;
        mPlaying = false;
        DatagramSocket socket = mRtpSocket;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void seekTo(long msec) {
        if (mLiveUri == null) {
            // A live source ignores seeking; for other sources the long position is narrowed to
            // the int that MediaPlayer takes.
            mPlayer.seekTo((int) msec);
        }
    }

    @Override
    public long getDuration() {
        return mLiveUri != null ? 0 : mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mLiveUri != null ? 0 : mPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return mLiveUri != null ? mPlaying : mPlayer.isPlaying();
    }

    @Override
    public int getVideoWidth() {
        return mLiveUri != null ? mWidth : mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mLiveUri != null ? mHeight : mPlayer.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mOnPreparedListener = listener;
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // This listener is only wired to MediaPlayer, so a live source never reports completion.
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mOnErrorListener = listener;
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
    }

    // ---- live: SDP, then RTP/JPEG ----

    private void playLive() {
        String sdp;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(mLiveUri.getHost(), mLiveUri.getPort()), 5000);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            sdp = text.toString("US-ASCII");
        } catch (IOException e) {
            postError(MEDIA_ERROR_IO, "no SDP from " + mLiveUri + ": " + e.getMessage());
            return;
        }
        Matcher video = Pattern.compile("m=video (\\d+) RTP/AVP (\\d+)").matcher(sdp);
        if (!video.find()) {
            postError(MEDIA_ERROR_IO, "no video in the SDP");
            return;
        }
        if (!"26".equals(video.group(2))) {
            postError(MEDIA_ERROR_UNSUPPORTED, "no decoder for RTP payload " + video.group(2));
            return;
        }
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(video.group(1))));
            mRtpSocket = socket;
            // release may run before mRtpSocket is set; closing the socket here makes receiveJpeg
            // throw at once instead of blocking, and because mLiveRunning is false that throw is
            // not reported as an error.
            if (!mLiveRunning) {
                socket.close();
            }
            receiveJpeg(socket);
        } catch (IOException e) {
            if (mLiveRunning) {
                postError(MEDIA_ERROR_IO, "RTP: " + e.getMessage());
            }
        }
    }

    private void receiveJpeg(DatagramSocket socket) throws IOException {
        byte[] buf = new byte[65536];
        ByteArrayOutputStream scan = new ByteArrayOutputStream();
        byte[] tables = null;
        int type = 0, width = 0, height = 0;
        long timestamp = -1;
        boolean frameOk = false;
        while (mLiveRunning) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            int length = packet.getLength();
            int at = 12 + 4 * (buf[0] & 0x0F);
            if (length < at + 8 || (buf[1] & 0x7F) != 26) {
                continue;
            }
            boolean marker = (buf[1] & 0x80) != 0;
            long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
            int offset = ((buf[at + 1] & 0xFF) << 16) | ((buf[at + 2] & 0xFF) << 8) | (buf[at + 3] & 0xFF);
            int q = buf[at + 5] & 0xFF;
            if (offset == 0) {
                type = buf[at + 4] & 0xFF;
                width = (buf[at + 6] & 0xFF) * 8;
                height = (buf[at + 7] & 0xFF) * 8;
                timestamp = ts;
                scan.reset();
                frameOk = type < 2;
                at += 8;
                if (q >= 128) {
                    int tableLength = ((buf[at + 2] & 0xFF) << 8) | (buf[at + 3] & 0xFF);
                    tables = new byte[tableLength];
                    System.arraycopy(buf, at + 4, tables, 0, tableLength);
                    at += 4 + tableLength;
                }
            } else {
                at += 8;
                if (ts != timestamp || offset != scan.size()) {
                    frameOk = false;
                }
            }
            if (!frameOk) {
                continue;
            }
            scan.write(buf, at, length - at);
            if (marker && tables != null) {
                byte[] jpeg = jpeg(type, width, height, tables, scan.toByteArray());
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (frame != null) {
                    show(frame);
                }
                frameOk = false;
            }
        }
    }

    private void show(Bitmap frame) {
        // mWidth stays zero until the first decoded frame, so prepared is posted only once per
        // player, and only if the player is still running when the post runs.
        boolean first = mWidth == 0;
        mWidth = frame.getWidth();
        mHeight = frame.getHeight();
        if (first) {
            mHandler.post(() -> {
                if (mOnPreparedListener != null && mLiveRunning) {
                    mOnPreparedListener.onPrepared(this);
                }
            });
        }
        Surface surface = mSurface;
        if (!mPlaying || surface == null || !surface.isValid()) {
            return;
        }
        try {
            // the frame fills the buffer, as a decoder's output does; the consumer scales it
            Canvas canvas = surface.lockCanvas(new Rect(0, 0, mWidth, mHeight));
            canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "cannot draw on the surface: " + e.getMessage());
        }
    }

    private void postError(final int extra, String message) {
        Log.e(TAG, message);
        mHandler.post(() -> {
            if (mOnErrorListener != null) {
                // Every error is reported with MEDIA_ERROR_UNKNOWN as what and this class's own
                // code in extra, either -1004 for I/O or -1010 for an unsupported payload.
                mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }

    // The standard Huffman tables (JPEG Annex K.3): 16 code-length counts, then the values.
    private static final String[] HUFFMAN = {
            "00010501010101010100000000000000000102030405060708090a0b",
            "0002010303020403050504040000017d01020300041105122131410613516107227114328191a1082342b1c11552d1f0"
                    + "2433627282090a161718191a25262728292a3435363738393a434445464748494a535455565758595a636465666768"
                    + "696a737475767778797a838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3"
                    + "c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa",
            "00030101010101010101010000000000000102030405060708090a0b",
            "00020102040403040705040400010277000102031104052131061241510761711322328108144291a1b1c109233352f0"
                    + "156272d10a162434e125f11718191a262728292a35363738393a434445464748494a535455565758595a6364656667"
                    + "68696a737475767778797a82838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9ba"
                    + "c2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa"};
    private static final int[] HUFFMAN_CLASS_ID = {0x00, 0x10, 0x01, 0x11};

    /** The JPEG file of an RFC 2435 frame: the headers the RTP packets leave out, then the scan. */
    static byte[] jpeg(int type, int width, int height, byte[] tables, byte[] scan) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(scan.length + 700);
        int count = Math.max(1, tables.length / 64);
        out.write(0xFF);
        out.write(0xD8);
        marker(out, 0xDB, 2 + count * 65);
        for (int i = 0; i < count; i++) {
            out.write(i);
            out.write(tables, i * 64, 64);
        }
        marker(out, 0xC0, 17);
        out.write(8);
        out.write(height >> 8);
        out.write(height);
        out.write(width >> 8);
        out.write(width);
        out.write(3);
        int chromaTable = count > 1 ? 1 : 0;
        out.write(new byte[]{1, (byte) (type == 0 ? 0x21 : 0x22), 0, 2, 0x11, (byte) chromaTable, 3, 0x11, (byte) chromaTable}, 0, 9);
        for (int i = 0; i < HUFFMAN.length; i++) {
            byte[] table = hex(HUFFMAN[i]);
            marker(out, 0xC4, 3 + table.length);
            out.write(HUFFMAN_CLASS_ID[i]);
            out.write(table, 0, table.length);
        }
        marker(out, 0xDA, 12);
        out.write(new byte[]{3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0}, 0, 10);
        out.write(scan, 0, scan.length);
        out.write(0xFF);
        out.write(0xD9);
        return out.toByteArray();
    }

    private static void marker(ByteArrayOutputStream out, int marker, int length) {
        out.write(0xFF);
        out.write(marker);
        out.write(length >> 8);
        out.write(length);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
