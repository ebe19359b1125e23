/*
 * Plain holder for an HTTP status code and response body text.
 */
package com.Util.net;

public class HttpResult {
    public static final int HTTP_EXCEPTION = -1;
    public static final int HTTP_OK = 200;
    public int statusCode;
    public String content;
}
