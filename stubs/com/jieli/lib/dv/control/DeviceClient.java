// Stand-in for the JieLi DV SDK's device client (not served by any registry; the app reaches it
// only through com.fh.util.ClientManager). It speaks CTP over one TCP connection (port 3333) in a
// plain framing of its own, one JSON object per line (UTF-8):
//   app -> device  {"topic":"PHOTO_CTRL","operation":"PUT"|"GET","params":{"key":"value",...}}
//   device -> app  {"topic":"PHOTO_CTRL","operation":"NOTIFY","errorType":0,"params":{...}}
// "params" is left out when there are none; all values are strings. Every line the device sends
// (replies and notifications alike) goes to the OnNotifyListeners. Listeners, connection states
// and SendResponses are called on the main thread; a SendResponse gets Code.SEND_SUCCESS once its
// line is written. The app's device address setting (com.Util.net.DeviceAddress) applies to the connect.
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.Util.net.DeviceAddress;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.dv.control.utils.Dlog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceClient {
    private static final String TAG = "DeviceClient";

    private static final int STATE_CONNECTED = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECT_FAILED = 3;
    private static final int STATE_CONNECT_TIMEOUT = 4;

    private static final int CONNECT_TIMEOUT = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<OnNotifyListener> mNotifyListeners = new CopyOnWriteArraySet<>();
    private final Set<OnConnectStateListener> mStateListeners = new CopyOnWriteArraySet<>();
    // One writer thread at most, so lines go out in order; it ends when idle, as a released client
    // has no close of its own for it.
    private final ExecutorService mWriter = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "ctp-writer");
        thread.setDaemon(true);
        return thread;
    });
    private Socket mSocket;
    private volatile Writer mOut;
    private volatile boolean mConnected;
    private volatile String mAddress;

    /**
     * Connects on a thread of its own; the outcome comes as a connection state. Returns false when
     * a connection is already open or being opened.
     */
    public synchronized boolean create(String ip, int port) {
        if (ip == null || mSocket != null) {
            return false;
        }
        mAddress = ip;
        final Socket socket = new Socket();
        mSocket = socket;
        Thread thread = new Thread(() -> run(socket, ip, port), "ctp-client");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void close() {
        Socket socket;
        boolean wasConnected;
        synchronized (this) {
            socket = mSocket;
            wasConnected = mConnected;
        }
        if (socket != null && drop(socket) && wasConnected) {
            postState(STATE_DISCONNECTED);
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** The device address given to create(). */
    public String getAddress() {
        return mAddress;
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getTopic(), cmd.getOperation() != null ? cmd.getOperation() : "PUT", cmd.getParams(), response);
    }

    public void tryToGet(RequestCmd cmd, SendResponse response) {
        send(cmd.getTopic(), cmd.getOperation() != null ? cmd.getOperation() : "GET", cmd.getParams(), response);
    }

    public void tryToAccessDevice(String appVersion, SendResponse response) {
        send("APP_ACCESS", "PUT", params("ver", appVersion), response);
    }

    public void tryToSyncDevDate(String time, SendResponse response) {
        send("DATE_TIME", "PUT", params("date", time), response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("PHOTO_CTRL", "PUT", null, response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("VIDEO_CTRL", "PUT", params("status", start ? "1" : "0"), response);
    }

    public void tryToSaveCycVideo(SendResponse response) {
        send("VIDEO_CYC_SAVEFILE", "PUT", null, response);
    }

    public void tryToScreenShotTask(boolean open, int width, int height, int fps, SendResponse response) {
        send("SCREEN_PROJECTION", "PUT", params("status", open ? "1" : "0", "w", String.valueOf(width),
                "h", String.valueOf(height), "fps", String.valueOf(fps)), response);
    }

    public void tryToSetTimeWatermark(boolean show, SendResponse response) {
        send("VIDEO_DATE", "PUT", params("dat", show ? "1" : "0"), response);
    }

    public void tryToSetPhotoQuality(int quality, SendResponse response) {
        send("PHOTO_QUALITY", "PUT", params("qua", String.valueOf(quality)), response);
    }

    public void tryToSetApAccount(String ssid, String pwd, boolean effectNow, SendResponse response) {
        send("AP_SSID_INFO", "PUT", params("ssid", ssid, "pwd", pwd, "status", effectNow ? "1" : "0"), response);
    }

    /** Camera type 0 asks for the front camera's file list, 1 for the rear camera's. */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        send(cameraType == 1 ? "BEHIND_MEDIA_FILES_LIST" : "FORWARD_MEDIA_FILES_LIST", "GET", null, response);
    }

    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps, SendResponse response) {
        send(cameraType == 1 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM", "PUT",
                params("format", String.valueOf(format), "w", String.valueOf(width),
                        "h", String.valueOf(height), "fps", String.valueOf(fps)), response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send(cameraType == 1 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", "PUT", params("status", "1"), response);
    }

    private static ArrayMap<String, String> params(String... keyValues) {
        ArrayMap<String, String> map = new ArrayMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private void send(String topic, String operation, ArrayMap<String, String> params, SendResponse response) {
        final String line;
        try {
            JSONObject json = new JSONObject();
            json.put("topic", topic);
            json.put("operation", operation);
            if (params != null) {
                json.put("params", new JSONObject(params));
            }
            line = json.toString();
        } catch (JSONException e) {
            Dlog.e(TAG, "Cannot build " + topic + ": " + e.getMessage());
            return;
        }
        mWriter.execute(() -> {
            int code = Code.SEND_FAILED;
            Writer out = mOut;
            if (mConnected && out != null) {
                try {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                    code = Code.SEND_SUCCESS;
                } catch (IOException e) {
                    Dlog.e(TAG, "Send " + topic + " failed: " + e.getMessage());
                }
            }
            if (response != null) {
                final int result = code;
                mHandler.post(() -> response.onResponse(result));
            }
        });
    }

    private void run(Socket socket, String ip, int port) {
        BufferedReader in;
        try {
            socket.connect(new InetSocketAddress(DeviceAddress.resolve(ip), port), CONNECT_TIMEOUT);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            mOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Dlog.e(TAG, "Connect " + ip + ":" + port + " failed: " + e);
            if (drop(socket)) {
                postState(e instanceof SocketTimeoutException ? STATE_CONNECT_TIMEOUT : STATE_CONNECT_FAILED);
            }
            return;
        }
        synchronized (this) {
            if (mSocket != socket) {
                return;
            }
            mConnected = true;
        }
        postState(STATE_CONNECTED);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                final NotifyInfo info = parse(line);
                if (info != null) {
                    mHandler.post(() -> {
                        for (OnNotifyListener listener : mNotifyListeners) {
                            listener.onNotify(info);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Dlog.w(TAG, "Connection ended: " + e.getMessage());
        }
        if (drop(socket)) {
            postState(STATE_DISCONNECTED);
        }
    }

    /** Closes the socket; false when it was no longer the current one (closed already). */
    private synchronized boolean drop(Socket socket) {
        if (mSocket != socket) {
            return false;
        }
        mSocket = null;
        mOut = null;
        mConnected = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private void postState(final int state) {
        mHandler.post(() -> {
            for (OnConnectStateListener listener : mStateListeners) {
                listener.onStateChanged(state);
            }
        });
    }

    private static NotifyInfo parse(String line) {
        try {
            JSONObject json = new JSONObject(line);
            ArrayMap<String, String> params = null;
            JSONObject object = json.optJSONObject("params");
            if (object != null) {
                params = new ArrayMap<>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, object.optString(key));
                }
            }
            return new NotifyInfo(json.optString("topic"), json.optString("operation", "NOTIFY"),
                    json.optInt("errorType", 0), params);
        } catch (JSONException e) {
            Dlog.e(TAG, "Not a CTP message: " + line);
            return null;
        }
    }
}
