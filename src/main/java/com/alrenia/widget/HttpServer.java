/*
 * Runs a small NanoHTTPD server on port 8080. The /download path streams a raw app resource as a
 * binary file, and the root or an empty path gets an HTML "can't found" page. GET /hello and GET
 * /time return short text, and POST /upload returns a fixed reply. The constructor builds the
 * download URL from the device's Wi-Fi IP, which getLocalAddress exposes.
 */
package com.alrenia.widget;

import android.content.Context;
import android.text.TextUtils;

import com.Util.WifiHelper;
import com.fh.util.Dbug;
import com.fh.util.TimeFormater;
import com.alrenia.rxdrone.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HttpServer extends NanoHTTPD {

    public static final int DEFAULT_SERVER_PORT = 8080;
    private static final String REQUEST_ROOT = "/";
    public static final String XRFILE = "/download";
    public static final String TAG = "HttpServer";
    private String localAddress = "http://192.168.28.2";
    private String localIp = "192.168.28.2";
    private Context context;

    public HttpServer(Context context) {
        super(DEFAULT_SERVER_PORT);
        this.context = context;
        localIp = WifiHelper.getInstance(context).getWifiIP();
        // The port is written out here, separately from DEFAULT_SERVER_PORT, so the two must be
        // changed together.
        localAddress = "http://" + localIp + ":8080" + XRFILE;
        Dbug.i(TAG, "本地IP=" + localAddress);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // The page from response404 goes out with NanoHTTPD's default OK status, not 404.
        if (REQUEST_ROOT.equals(session.getUri()) || session.getUri().equals("")) {
            return response404(session, session.getUri());
        } else if (XRFILE.equals(session.getUri())) {
            return responseFile(session);
        } else if (session.getMethod() == Method.GET) {
            // An unknown GET path gets an OK "Invalid path" text, while other methods on unknown
            // paths fall through to the NOT_FOUND reply below.
            switch (uri) {
                case "/hello": // 请求 /hello
                    return newFixedLengthResponse("Hello!");
                case "/time": // 请求 /time
                    return newFixedLengthResponse(getCurrentTime());
                default:
                    return newFixedLengthResponse("Invalid path");
            }
        } else if (session.getMethod() == Method.POST) {
            if ("/upload".equals(uri)) { // 处理文件上传
                // Parameters are parsed, but the reply is the same fixed text whatever they hold.
                session.getParms();
                return newFixedLengthResponse("Upload successful");
            }
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }


    public Response responseFile(IHTTPSession session) {

        try {
            session.getUri();
            InputStream fileIns = context.getResources().openRawResource(R.raw.xr_system_camera);
            // The length is taken from available() on the newly opened stream, and NanoHTTPD sends
            // that many bytes. If opening or reading fails, the "Invalid path" text is sent
            // instead.
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", fileIns, fileIns.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFixedLengthResponse("Invalid path");
    }

    public Response response404(IHTTPSession session, String url) {
        StringBuilder builder = new StringBuilder();
        // The path is HTML-encoded so that characters in the request cannot add markup to the
        // page.
        builder.append("Sorry, Can't Found").append(url == null ? null : TextUtils.htmlEncode(url)).append(" !");
        return newFixedLengthResponse(
                "<!DOCTYPE html><html>"
                        + "<body>" + builder.toString() + "</body></html>\n");
    }

    private String getCurrentTime() {
        String curTime = TimeFormater.getFormatedDateString(8);
        return "Current time: " + curTime;
    }

    public String getLocalAddress() {
        return localAddress;
    }
}
