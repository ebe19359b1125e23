package com.fh.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.alrenia.rxdrone.MainApplication;

/**
 * Worker thread of the settings screen for the firmware upload to the device. The screen starts it
 * in onCreate and hands it its UI handler, the one that takes upload results
 * (SettingActivity.UPDATE_STATE with the upload_file_success / upload_file_failed text). The
 * screen posts no work to it: its upgrade button and tryToOta are empty.
 */
public class FtpHandlerThread extends HandlerThread {

    private final Context mContext;
    private final MainApplication mApplication;
    private volatile Handler mUIHandler;

    public FtpHandlerThread(String name, Context context, MainApplication application) {
        super(name);
        mContext = context;
        mApplication = application;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }
}
