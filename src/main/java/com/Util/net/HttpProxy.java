/*
 * Holds shared integer result codes for network calls; it has no behavior.
 */
package com.Util.net;

public class HttpProxy {
    private static final String TAG = "HttpProxy";

    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;
    public static final int NOTREC = -2;

    public static final int RTN_ERROR = -2222;
}
