/*
 * Each public request method builds an OkHttp Request: it resolves the address through
 * CloudAddress, then adds query parameters or a body and the headers. It hands the request to
 * enqueue, either through enqueueText, which reads the body as text, or with its own
 * ResponseHandler for downloads. enqueue picks the client, records the Call in calls under its
 * listener, posts onStart and starts the call. Every later report goes through post or finish,
 * which drop it once the call is cancelled; cancelRequest removes and cancels the recorded call.
 */
package com.Util.net;

import android.os.Handler;
import android.os.Looper;

import com.alrenia.interfaces.OperationListener;
import com.fh.util.Dbug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous HTTP calls over the OkHttpClient that NetworkClientHelper keeps for the asked
 * network type (a null type uses a plain client on the default network). Every listener call runs
 * on the main thread, and a null listener is allowed. Each address goes through the cloud address
 * setting (CloudAddress). A request stopped by cancelRequest reports
 * nothing more: the one who cancels reports it.
 */
public class HttpManager {
    private static final String TAG = "HttpManager";
    /**
     * volatile so the double-checked lock in getInstance never hands another thread a half-built
     * instance.
     */
    private static volatile HttpManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One entry per listener: a second request started with the same listener replaces the first
     * entry, so cancelRequest then stops only the later call. It is concurrent because OkHttp's
     * callback threads remove entries while callers add them.
     */
    private final Map<OperationListener, Call> calls = new ConcurrentHashMap<>();
    /**
     * Built lazily by getDefaultClient under its lock and then reused for every request with a
     * null network type.
     */
    private OkHttpClient defaultClient;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * GET with params added to the query string; onSuccess gets the body text.
     */
    public void getAsync(String url, Map<String, String> headers, Map<String, String> params,
                         NetworkClientHelper.NetworkType type, OperationListener listener) {
        HttpUrl httpUrl = HttpUrl.parse(CloudAddress.resolve(url));
        // An unparseable address is reported as a failure before any onStart, and nothing is
        // recorded in calls.
        if (httpUrl == null) {
            notifyFailure(listener, "无效的地址: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Unlike postAsync, entries with a null value are not skipped here.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        enqueueText(type, addHeaders(builder, headers), listener);
    }

    /**
     * POST of params as a form.
     */
    public void postAsync(String url, Map<String, String> headers, Map<String, String> params,
                          NetworkClientHelper.NetworkType type, OperationListener listener) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Null values are left out of the form rather than passed to FormBody.
                if (param.getValue() != null) {
                    form.add(param.getKey(), param.getValue());
                }
            }
        }
        Request.Builder builder = newRequest(url, listener);
        if (builder != null) {
            enqueueText(type, addHeaders(builder.post(form.build()), headers), listener);
        }
    }

    /**
     * POST of a JSON text sent with the given content type.
     */
    public void postJsonAsync(String url, Map<String, String> headers, String json, String contentType,
                              NetworkClientHelper.NetworkType type, OperationListener listener) {
        // An unparseable contentType gives a null MediaType, so the body carries no content type
        // of its own.
        RequestBody body = RequestBody.create(json, MediaType.parse(contentType));
        Request.Builder builder = newRequest(url, listener);
        if (builder != null) {
            enqueueText(type, addHeaders(builder.post(body), headers), listener);
        }
    }

    /**
     * POST of raw bytes over the cellular network, typed by the Content-Type header when given.
     */
    public void postBinaryAsync(String url, Map<String, String> headers, byte[] data, OperationListener listener) {
        // The lookup is case-sensitive, so only the exact key "Content-Type" sets the body type;
        // any other casing falls back to application/octet-stream.
        String contentType = headers != null ? headers.get("Content-Type") : null;
        RequestBody body = RequestBody.create(data, MediaType.parse(contentType != null ? contentType : "application/octet-stream"));
        Request.Builder builder = newRequest(url, listener);
        if (builder != null) {
            // This method has no type parameter; it always uses the cellular client.
            enqueueText(NetworkClientHelper.NetworkType.CELLULAR, addHeaders(builder.post(body), headers), listener);
        }
    }

    /**
     * GET that saves the body to savePath, with onProgress in percent when the length is known.
     * onSuccess gets savePath; a failed download leaves no file.
     */
    public void downloadAsyncGet(String url, String savePath, Map<String, String> headers, Map<String, String> params,
                                 NetworkClientHelper.NetworkType type, OperationListener listener) {
        HttpUrl httpUrl = HttpUrl.parse(CloudAddress.resolve(url));
        if (httpUrl == null) {
            notifyFailure(listener, "无效的地址: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request request = addHeaders(new Request.Builder().url(urlBuilder.build()).get(), headers).build();
        enqueue(type, request, listener, new ResponseHandler() {
            @Override
            public void handle(Call call, ResponseBody body) throws IOException {
                File file = new File(savePath);
                File parent = file.getParentFile();
                // Missing parent directories are created first so that FileOutputStream can open
                // the file.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // contentLength is -1 when the server gives no length, and then no progress is
                // reported at all.
                long total = body.contentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        if (total > 0) {
                            // Multiplying in long avoids overflow on large files; for example 4096
                            // of 10000 bytes gives 409600 / 10000 = 40. Only a changed percent is
                            // posted, so there are at most 101 progress posts, for 0 to 100.
                            int percent = (int) (done * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                post(call, listener, () -> listener.onProgress(percent));
                            }
                        }
                    }
                } catch (IOException e) {
                    // try-with-resources has already closed both streams when this catch runs, so
                    // the partial file can be deleted. Rethrowing lets enqueue report the error
                    // through onFailure.
                    file.delete();
                    throw e;
                }
                // Posted only after the streams are closed, so the file is complete when onSuccess
                // sees savePath.
                finish(call, listener, () -> listener.onSuccess(savePath));
            }
        });
    }

    /**
     * Stops the request started with this listener, if it still runs.
     */
    public void cancelRequest(OperationListener listener) {
        if (listener == null) {
            return;
        }
        // Removing the entry before cancelling means finish and post then see isCanceled and
        // report nothing more for this call.
        Call call = calls.remove(listener);
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Runs on OkHttp's callback thread, only for a successful response. enqueue closes the body
     * after it returns and turns an IOException into onFailure.
     */
    private interface ResponseHandler {
        void handle(Call call, ResponseBody body) throws IOException;
    }

    /**
     * Returns null after posting the failure; callers must stop when they get null.
     */
    private Request.Builder newRequest(String url, OperationListener listener) {
        HttpUrl httpUrl = HttpUrl.parse(CloudAddress.resolve(url));
        if (httpUrl == null) {
            notifyFailure(listener, "无效的地址: " + url);
            return null;
        }
        return new Request.Builder().url(httpUrl);
    }

    private Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    // header() replaces an earlier value with the same name; null values are
                    // skipped.
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return builder;
    }

    private void enqueueText(NetworkClientHelper.NetworkType type, Request.Builder builder, OperationListener listener) {
        enqueue(type, builder.build(), listener, (call, body) -> {
            // The whole body is read here on the callback thread, so the main thread only gets the
            // finished text.
            String text = body.string();
            finish(call, listener, () -> listener.onSuccess(text));
        });
    }

    private void enqueue(NetworkClientHelper.NetworkType type, Request request, OperationListener listener, ResponseHandler handler) {
        OkHttpClient client = type == null ? getDefaultClient() : NetworkClientHelper.getClient(type);
        // NetworkClientHelper.getClient may return null, and that is reported as the network being
        // unavailable.
        if (client == null) {
            notifyFailure(listener, type + " 网络不可用");
            return;
        }
        Call call = client.newCall(request);
        if (listener != null) {
            // The call is recorded and onStart posted before enqueueing. A cancelRequest right
            // after the public call therefore finds it, and onStart reaches the main queue before
            // any later report.
            calls.put(listener, call);
            mainHandler.post(listener::onStart);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Dbug.e(TAG, request.url() + " 失败: " + e.getMessage());
                // OkHttp also ends a cancelled call here; finish then drops that report because
                // isCanceled is true.
                finish(call, listener, () -> listener.onFailure(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Any non-2xx status fails with its code, for example "HTTP 404".
                        finish(call, listener, () -> listener.onFailure("HTTP " + response.code()));
                        return;
                    }
                    handler.handle(call, body);
                } catch (IOException e) {
                    // Calls this callback's own onFailure, so a read or handler error is reported
                    // like a network failure.
                    onFailure(call, e);
                }
            }
        });
    }

    // Reports a progress step unless the request was cancelled.
    private void post(Call call, OperationListener listener, Runnable report) {
        // Progress leaves the entry in calls; only finish removes it.
        if (listener != null && !call.isCanceled()) {
            mainHandler.post(report);
        }
    }

    // Reports the end of a request unless it was cancelled, and forgets it.
    private void finish(Call call, OperationListener listener, Runnable report) {
        if (listener == null || call.isCanceled()) {
            return;
        }
        // The two-argument remove deletes the entry only if it still maps to this call, so a newer
        // request started with the same listener stays cancellable.
        calls.remove(listener, call);
        mainHandler.post(report);
    }

    private void notifyFailure(OperationListener listener, String error) {
        Dbug.e(TAG, error);
        if (listener != null) {
            // No Call exists yet at this point, so there is nothing to remove from calls.
            mainHandler.post(() -> listener.onFailure(error));
        }
    }

    private synchronized OkHttpClient getDefaultClient() {
        if (defaultClient == null) {
            // 20 seconds to connect and 40 seconds per read or write, shared by every request on
            // the default network.
            defaultClient = new OkHttpClient.Builder().connectTimeout(20L, TimeUnit.SECONDS)
                    .writeTimeout(40L, TimeUnit.SECONDS).readTimeout(40L, TimeUnit.SECONDS).build();
        }
        return defaultClient;
    }
}
