package com.alrenia.rxdrone;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Util.net.CloudAddress;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the phone's browser engine, which Robolectric has not, for the pages the app loads over
 * http(s) in a WebView: AppStart's pump fetches each page a WebView was given (through the cloud
 * address setting, so from the cloud stand-in), hands it to the WebView's client as the engine
 * would (page started, page finished, or the engine's error) and answers the script that reads
 * the page's text (document.body.innerText). No script of the page runs, so the part of an
 * address after '#', which the page's script would route by, is asked for as part of its path.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {

    /** The WebViews with a page to load or a script to answer. */
    private static final Set<Browser> waiting = ConcurrentHashMap.newKeySet();

    @RealObject
    private WebView view;
    private String url;
    private boolean loaded;
    private String text = "";
    private ValueCallback<String> script;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            this.url = url;
            loaded = false;
            waiting.add(this);
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            this.script = script.contains("document.body.innerText") ? callback : value -> callback.onReceiveValue("null");
            waiting.add(this);
        }
    }

    /** Loads the pages and answers the scripts that wait, on the main looper; print gets a line per page. */
    static void load(Consumer<String> print) {
        for (Browser browser : waiting) {
            waiting.remove(browser);
            browser.run(print);
        }
    }

    private void run(Consumer<String> print) {
        WebViewClient client = getWebViewClient();
        if (url != null && !loaded) {
            loaded = true;
            String page = url;
            if (client != null) {
                client.onPageStarted(view, page, null);
            }
            try {
                text = innerText(fetch(page));
                print.accept("browser: " + page + " (" + text.length() + " characters of text)");
                if (client != null) {
                    client.onPageFinished(view, page);
                }
            } catch (IOException e) {
                print.accept("browser: " + page + " failed: " + e.getMessage());
                if (client != null) {
                    client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page);
                }
            }
        }
        if (script != null) {
            ValueCallback<String> callback = script;
            script = null;
            // the engine hands a script's value back as JSON
            callback.onReceiveValue(new GsonBuilder().disableHtmlEscaping().create().toJson(text));
        }
    }

    private static String fetch(String page) throws IOException {
        String address = CloudAddress.resolve(page).replace("#", "%23");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The text of a page as innerText gives it: a line for each block, no tags, entities decoded. */
    static String innerText(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h\\d|li|tr|title)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replaceAll("\n+", "\n").trim();
    }
}
