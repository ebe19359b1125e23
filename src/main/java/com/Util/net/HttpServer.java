/*
 * Runs a small NanoHTTPD server on port 8080 that answers by request path. The constructor reads
 * the connected Wi-Fi IP and builds the download address that getLocalAddress returns. serve sends
 * the root and empty path to an HTML not-found page and /download to responseFile. It answers GET
 * /hello and /time and POST /upload, and gives anything else a 404.
 */
package com.Util.net;

import android.content.Context;

import com.Util.TimeFormat;
import com.Util.WifiHelper;
import com.fh.util.Dbug;

import fi.iki.elonen.NanoHTTPD;

public class HttpServer extends NanoHTTPD {

    public static final String TAG = "HttpServer";
    public static final int DEFAULT_SERVER_PORT = 8080;//默认Server的端口号
    private static final String REQUEST_ROOT = "/";//请求的根目录

    public static final String XRFILE = "/download";//文件下载的请求路径

    /**
     * Both fields are overwritten in the constructor from the connected Wi-Fi IP.
     */
    private String localAddress = "http://192.168.28.2";
    private String localIp = "192.168.28.2";
    private Context context;

    public HttpServer(Context context) {
        super(DEFAULT_SERVER_PORT);
        this.context = context;
        localIp = WifiHelper.getInstance(context).getConnectedWifiIp();
        // Joins the IP, DEFAULT_SERVER_PORT and the XRFILE path into the address getLocalAddress
        // returns.
        localAddress = "http://"+localIp+":"+DEFAULT_SERVER_PORT+"/download";
        Dbug.i(TAG, "本地IP="+localAddress);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String url = session.getUri();
        // The root gets a 200 HTML page carrying not-found text, since response404 sets no status.
        if (REQUEST_ROOT.equals(session.getUri()) || session.getUri().equals("")) {
            return response404(session, session.getUri());
        } else if (session.getUri().equals(XRFILE)) {
            return responseFile(session);
        } else {
            if (session.getMethod() == Method.GET) {
                // Unknown GET paths still answer 200 with plain text; only other methods and POST
                // paths other than /upload reach the 404 below.
                switch(url) {
                    case "/hello":
                        return newFixedLengthResponse("Hello!");
                    case "/time":
                        return newFixedLengthResponse(getCurrentTime());
                    default:
                        return newFixedLengthResponse("Invalid path");
                }

            } else if (session.getMethod() == Method.POST) {
                if ("/upload".equals(url)) {
                    session.getParms();
                    return newFixedLengthResponse("Upload successful");
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
    }
    public Response responseFile(IHTTPSession session) {
        return newFixedLengthResponse("Invalid path");
    }

    public Response response404(IHTTPSession session, String url) {
        StringBuilder builder = new StringBuilder();
        builder.append("<!DOCTYPE html><html>");
        builder.append("<body>");
        builder.append("Sorry, Can't Found").append(url).append(" !");
        builder.append("</body></html>\n");
        return newFixedLengthResponse(builder.toString());
    }

    private String getCurrentTime() {
        String res = "Current time: " + TimeFormat.getFormatedDateString(8);
        return res;
    }

    public String getLocalAddress() {
        return localAddress;
    }

}
