package com.task;

import com.fh.util.Dbug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Local server the player opens as tcp://127.0.0.1:port. Each connection gets the SDP of the live
 * stream and is closed: the RTP video (JPEG, or H.264 for format 1) and audio (16-bit PCM) that
 * the real-time stream relays to the loopback RTP ports, with the frame and sample rate set here.
 */
public class SDPServer extends Thread {
    private static final String TAG = "SDPServer";

    private final int mPort;
    private final int mFormat;
    private int mFrameRate = 30;
    private int mSampleRate = 8000;
    private int mRtpVideoPort;
    private int mRtpAudioPort;
    private volatile boolean isRunning = true;
    private volatile ServerSocket mServerSocket;

    public SDPServer(int port, int format) {
        super(TAG);
        mPort = port;
        mFormat = format;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setRtpVideoPort(int port) {
        mRtpVideoPort = port;
    }

    public void setRtpAudioPort(int port) {
        mRtpAudioPort = port;
    }

    public void stopRunning() {
        isRunning = false;
        ServerSocket serverSocket = mServerSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String buildSdp() {
        // Payload 26 is JPEG (RFC 2435); 96 is H.264 (RFC 6184), 97 is L16 mono.
        boolean h264 = mFormat == 1;
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=Live\r\n"
                + "c=IN IP4 127.0.0.1\r\n"
                + "t=0 0\r\n"
                + "m=video " + mRtpVideoPort + " RTP/AVP " + (h264 ? 96 : 26) + "\r\n"
                + (h264 ? "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\n" : "a=rtpmap:26 JPEG/90000\r\n")
                + "a=framerate:" + mFrameRate + "\r\n"
                + "m=audio " + mRtpAudioPort + " RTP/AVP 97\r\n"
                + "a=rtpmap:97 L16/" + mSampleRate + "/1\r\n";
    }

    @Override
    public void run() {
        try {
            mServerSocket = new ServerSocket();
            mServerSocket.setReuseAddress(true);
            mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
            if (!isRunning) {
                mServerSocket.close();
            }
            while (isRunning) {
                Socket accepted = mServerSocket.accept();
                try (Socket socket = accepted) {
                    OutputStream out = socket.getOutputStream();
                    out.write(buildSdp().getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    Dbug.e(TAG, "SDP connection on " + mPort + " failed: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            if (isRunning) {
                Dbug.e(TAG, "SDP server on " + mPort + " stopped: " + e.getMessage());
            }
        }
    }
}
