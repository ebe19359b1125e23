package com.Util.json;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.Util.json.listener.OnCompletedListener;
import com.alrenia.bean.FileInfo;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the device's file lists. A list is a JSON array of file objects, and a single file (the
 * "desc" of PHOTO_CTRL / VIDEO_FINISH) is one such object:
 * {"name":"IMG_0001.JPG","path":"/DCIM/IMG_0001.JPG","size":123456,
 * "createTime":"2024-01-01 12:00:00","duration":0,"video":false,"cameraType":"0"}.
 * The last parsed list is kept (getInfoList); callbacks run on the main thread.
 */
public class JSonManager {
    private static final String TAG = "JSonManager";
    private static JSonManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile List<FileInfo> mInfoList;
    /** File the device list was read from; convertJson writes the list back to it. */
    private volatile String mJsonPath;

    public static synchronized JSonManager getInstance() {
        if (sInstance == null) {
            sInstance = new JSonManager();
        }
        return sInstance;
    }

    public List<FileInfo> getInfoList() {
        return mInfoList;
    }

    /** One file object, or null when the text is not one. */
    public static FileInfo parseFileInfo(String json) {
        try {
            return toFileInfo(new JSONObject(json));
        } catch (JSONException e) {
            Dbug.e(TAG, "parseFileInfo: " + e.getMessage());
            return null;
        }
    }

    /** Keeps the list as the current one and writes it back to the list file it came from. */
    public static void convertJson(List<FileInfo> list) {
        JSonManager manager = getInstance();
        manager.mInfoList = list;
        if (TextUtils.isEmpty(manager.mJsonPath)) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (FileInfo info : list) {
                JSONObject object = new JSONObject();
                object.put("name", info.getName());
                object.put("path", info.getPath());
                object.put("size", info.getSize());
                object.put("createTime", info.getCreateTime());
                object.put("duration", info.getDuration());
                object.put("video", info.isVideo());
                object.put("cameraType", info.getCameraType());
                array.put(object);
            }
        } catch (JSONException e) {
            Dbug.e(TAG, "convertJson: " + e.getMessage());
            return;
        }
        try (OutputStream out = new FileOutputStream(manager.mJsonPath)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Dbug.e(TAG, "convertJson: " + e.getMessage());
        }
    }

    /** Reads and parses the list file at path. */
    public void parseJSonData(final String path, final OnCompletedListener<Boolean> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = AppUtils.readTxtFile(path);
                List<FileInfo> list = text == null ? null : parseList(text, false);
                if (list != null) {
                    mJsonPath = path;
                }
                complete(list, listener);
            }
        }, TAG).start();
    }

    /**
     * Parses a list received from the board (the text itself); each file gets a cache path for its
     * thumbnail.
     */
    public void parseUsbJSonData(final String json, final OnCompletedListener<Boolean> listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<FileInfo> list = parseList(json, true);
                if (list != null) {
                    mJsonPath = null;
                }
                complete(list, listener);
            }
        }, TAG).start();
    }

    private void complete(List<FileInfo> list, final OnCompletedListener<Boolean> listener) {
        if (list != null) {
            mInfoList = list;
        }
        final boolean success = list != null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(success);
                }
            }
        });
    }

    private static List<FileInfo> parseList(String text, boolean withCachePath) {
        try {
            JSONArray array = new JSONArray(text);
            List<FileInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                FileInfo info = toFileInfo(array.getJSONObject(i));
                if (withCachePath) {
                    info.setCachePath(PathUtil.CACHE_IMAGE_PATH + File.separator
                            + info.getName().replace(".mp4", ".jpeg"));
                }
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
            Dbug.e(TAG, "parseList: " + e.getMessage());
            return null;
        }
    }

    private static FileInfo toFileInfo(JSONObject object) {
        FileInfo info = new FileInfo();
        String path = object.optString("path");
        String name = object.optString("name");
        if (TextUtils.isEmpty(name)) {
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        info.setName(name);
        info.setPath(path);
        info.setSize(object.optLong("size"));
        info.setCreateTime(object.optString("createTime"));
        info.setDuration(object.optInt("duration"));
        info.setVideo(object.optBoolean("video"));
        info.setCameraType(object.optString("cameraType", "0"));
        return info;
    }
}
