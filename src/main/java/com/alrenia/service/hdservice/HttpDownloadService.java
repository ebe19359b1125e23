package com.alrenia.service.hdservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alrenia.widget.HttpServer;
import com.fh.util.Dbug;

import java.io.IOException;

/**
 * Runs the phone's HttpServer on port 8080 while it is started, so a QZ board told to update can
 * fetch the firmware from http://<phone Wi-Fi ip>:8080/download.
 */
public class HttpDownloadService extends Service {
    private static final String tag = HttpDownloadService.class.getSimpleName();
    private HttpServer mHttpServer;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHttpServer = new HttpServer(this);
        try {
            mHttpServer.start();
            Dbug.i(tag, "http server started: " + mHttpServer.getLocalAddress());
        } catch (IOException e) {
            Dbug.e(tag, "http server failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (mHttpServer != null) {
            mHttpServer.stop();
            mHttpServer = null;
        }
        super.onDestroy();
    }
}
