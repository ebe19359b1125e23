package com.Util.net;

import com.fh.util.Dbug;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Sends the lines of NetworkClientHelper's logging interceptor to the debug log.
 */
public class HttpLogger implements HttpLoggingInterceptor.Logger {
    private static final String TAG = "HttpLogger";

    @Override
    public void log(String message) {
        Dbug.d(TAG, message);
    }
}
