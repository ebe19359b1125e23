/*
 * Checks a drone's registration record and keeps the app's registration state in step with it.
 * queryUomUrl asks a backend for the record page address; extractUavInfo then loads that page in a
 * WebView, over the phone network when Wi-Fi is connected. A set delay after the page finishes, it
 * reads the rendered body text through JavaScript, and parse turns that text into a UomBean passed
 * to a callback. Only one extraction runs at a time: isExtracting, mCallback,
 * pendingExtractionRunnable and mNetworkCallback hold the run's state, and cleanupAfterExtraction
 * resets them. An initialize overload must finish before any query or extraction runs.
 */
package com.Util.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Util.WifiHelper;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.UomStateManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.UomBean;
import com.alrenia.interfaces.OperationListener;
import com.alrenia.rxdrone.MainApplication;
import com.jieli.lib.stream.udp.IActionListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. All WebView work goes through mainHandler, and extraction state lives in
 * instance fields shared by the network callback, the WebViewClient and the JavaScript result
 * callback.
 */
public class UomRxManager {
    private static final String TAG = "UomExtractor";
    /**
     * Created lazily by getInstance and set back to null at the end of destroy, so the next
     * getInstance builds a fresh manager.
     */
    private static volatile UomRxManager instance;
    private static final String STATUS = "status";
    private static final String REGISTRATION_MARKS = "registration_marks";
    private static final String MANUFACTURER = "manufacturer";
    private static final String SERIAL_NO = "serial_no";
    private static final String AIRCRAFT_NAME = "aircraft_name";
    private static final String EMPTY_WEIGHT = "empty_weight";
    private static final String MTOW = "mtow";
    private static final String TYPE = "type";
    private static final String ISSUED_TO = "issued_to";
    private static final String MOBILE_PHONE = "mobile_phone";
    private static final String DATE_OF_REGISTRATION = "date_of_registration";
    /**
     * parse treats the record as cancelled when the text contains either marker. The English
     * marker is matched case-insensitively.
     */
    private static final String LOGGED_OUT_CN = "此无人机已注销";
    private static final String LOGGED_OUT_EN = "This Drone Has Been Logged Out";


    // 核心组件
    private WebView webView;
    /**
     * Bound to the main looper, because the WebView is created, loaded and read on the main
     * thread, and timed steps such as the delayed extraction and the query retries are posted
     * here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read without a lock as a fast path in both initialize overloads, then read again inside the
     * synchronized block before being set.
     */
    private volatile boolean isInitialized = false;
    /**
     * True when this class created the WebView itself. cleanupAfterExtraction stops and detaches
     * only an owned view, and destroy calls WebView.destroy only on an owned view.
     */
    private volatile boolean isWebViewOwned = true; // 是否拥有WebView所有权
    /**
     * Switched from false to true by compareAndSet when a run starts, so a second extractUavInfo
     * call is refused until cleanupAfterExtraction sets it back to false.
     */
    private final AtomicBoolean isExtracting = new AtomicBoolean(false);

    // 回调接口
    private UomExtractCallback mCallback;
    /**
     * Set by cancelSync and reset at the start of each run. onAvailable and onPageFinished check
     * it, so a cancelled run neither loads nor extracts.
     */
    private volatile boolean isCancel = false;
    /**
     * Page address of the current run. sycnUomStatus loads it, and it is stored into the parsed
     * bean.
     */
    private String userUrl = "";

    /**
     * Retry counter for queryRegistFromUom. It is reset on success and in initialize. With errors
     * on every attempt, retries happen at counts 0 and 1, so there are three attempts in all.
     */
    private int checkTime = 0;
    // 添加待执行的任务引用
    private Runnable pendingExtractionRunnable;

    /**
     * Kept so clearNetworkCallback can unregister the phone-network request made while Wi-Fi is
     * connected.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Application context used for broadcasts, system services and WifiHelper calls. It is set
     * before the lock, so a second initialize call may overwrite it.
     */
    private Context applicationContext;
    // UOM信息正则表达式模式
    private static final Pattern[] PATTERNS = {
            Pattern.compile("登记标志： Registration Marks[:：]\\s*(\\d{11}|[A-Z]{11}|[A-Z0-9]{11})"),
            Pattern.compile("2\\.航空器型号和制造人： Manufacturer And Manufacturer's Designation Of Aircraft[:：]\\s*(.+?)(?=\\s*(3\\.序号|3\\.Serial))", Pattern.DOTALL),
            Pattern.compile("3\\.序号： Serial No\\.[:：]\\s*([A-Z0-9]{20})"),
            Pattern.compile("4\\.产品名称： Aircraft Name[:：]\\s*(.+?)(?=\\s*(4.空机重量|4.Empty Weight))", Pattern.DOTALL),
            Pattern.compile("5\\.空机重量： Empty Weight[:：]\\s*(\\d+\\.\\d+\\s*kg)"),
            Pattern.compile("6\\.最大起飞重量： MTOW[:：]\\s*(\\d+\\.\\d+\\s*kg)"),
            Pattern.compile("7\\.类型： Type[:：]\\s*([\\u4e00-\\u9fa5]+)"),
            Pattern.compile("8\\.本证发给： Issued To[:：]\\s*([\\u4e00-\\u9fa5]+)"),
            Pattern.compile("9\\.联系手机： Mobile Phone[:：]\\s*(1[3-9]\\d{9})"),
            Pattern.compile("10\\.状态： Status[:：]\\s*([\\u4e00-\\u9fa5]+)"),
            Pattern.compile("11\\.注册日期： Date Of Registration[:：]\\s*(\\d{4}-\\d{2}-\\d{2})")
    };

    // 对应的键名
    private static final String[] KEYS = {
            REGISTRATION_MARKS, MANUFACTURER, SERIAL_NO, AIRCRAFT_NAME,
            EMPTY_WEIGHT, MTOW, TYPE, ISSUED_TO, MOBILE_PHONE, STATUS, DATE_OF_REGISTRATION
    };

    // 私有构造函数
    private UomRxManager() {
    }

    /**
     * 获取单例实例
     */
    public static synchronized UomRxManager getInstance() {
        // The class-level lock on getInstance makes this check-then-create atomic.
        if (instance == null) {
            instance = new UomRxManager();
        }
        return instance;
    }

    /**
     * 初始化提取器（自创建WebView）
     *
     * @param context 应用上下文
     */
    public void initialize(Context context) {
        // Reset even when the method returns early because it is already initialized.
        checkTime = 0;
        // Fast path without the lock. A null context leaves the manager uninitialized, so
        // queryUomUrl and extractUavInfo keep refusing work.
        if (isInitialized || context == null) {
            return;
        }
        applicationContext = context.getApplicationContext();
        synchronized (this) {
            // Checked again inside the lock so that only one of two racing callers creates the
            // WebView.
            if (isInitialized) {
                return;
            }

            // 在主线程创建WebView
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Already on the main thread, so the view can be built directly. Posting and
                // waiting here would deadlock the main looper.
                createWebView(context.getApplicationContext());
            } else {
                // Off the main thread, creation is posted to the main looper and the caller blocks
                // on the latch. This way webView exists before isInitialized becomes true.
                CountDownLatch latch = new CountDownLatch(1);
                mainHandler.post(() -> {
                    try {
                        createWebView(context.getApplicationContext());
                    } finally {
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                }
            }

            // Marks the manager ready and records that it owns the WebView it just created.
            isInitialized = true;
            isWebViewOwned = true;
        }
    }

    /**
     * 初始化提取器（使用外部WebView）
     *
     * @param context   应用上下文
     * @param webView 外部WebView实例
     */
    public void initialize(Context context, WebView webView) {
        // Same steps as the other overload, but it adopts a caller-supplied WebView instead of
        // creating one.
        checkTime = 0;
        if (isInitialized || context == null) {
            return;
        }
        applicationContext = context.getApplicationContext();
        synchronized (this) {
            if (isInitialized) {
                return;
            }

            // 在主线程设置WebView
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The external view is configured in place. Its settings, User-Agent and
                // JavaScript interface are overwritten by setupWebView.
                this.webView = webView;
                setupWebView();
            } else {
                CountDownLatch latch = new CountDownLatch(1);
                mainHandler.post(() -> {
                    try {
                        this.webView = webView;
                        setupWebView();
                    } finally {
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupted wait returns without marking the manager initialized.
                    return;
                }
            }

            isInitialized = true;
            // The view belongs to the caller, so cleanupAfterExtraction leaves it loading and
            // destroy does not call WebView.destroy on it.
            isWebViewOwned = false;
        }
    }

    /**
     * 创建WebView实例
     */
    private void createWebView(Context ctx) {
        // Built with the application context, so the view does not hold onto an Activity.
        this.webView = new WebView(ctx);
        setupWebView();
    }

    /**
     * 配置WebView参数
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // JavaScript must be on for evaluateJavascript to read document.body.innerText. With
        // LOAD_NO_CACHE, each run fetches the current record and not a stored copy.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Allows http sub-resources on an https page, so parts of the record page served without
        // TLS still load.
        settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // 设置User-Agent模拟移动设备
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36");

        // 添加JavaScript接口
        webView.addJavascriptInterface(new Object() {
            // Exposed to page scripts as AndroidBridge. It only logs, and the received HTML is not
            // used.
            @JavascriptInterface
            public void postHtml(String html) {
                Dbug.i(TAG, "读取js的信息--postHtml");
            }
        }, "AndroidBridge");
    }

    /**
     * 查询无人机状态（在主线程调用）
     */
    public void queryRegistFromUom() {
        // 查询状态
        Dbug.i(TAG, "无人驾驶航空器queryRegistFromUom");
        // The status result decides the branch: 0 leads to the registered or needs-registration
        // path, and any other value leads to the logout path.
        ActivationUOMManager.getInstance().queryIdFromCode(new IActionListener<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                Dbug.d(TAG, "测试UOM queryIdFromCode onSuccess: " + status);
                // Success resets the retry counter, so later errors get their full two retries
                // again.
                checkTime = 0;
                if (status == 0) {
                    // With status 0, a stored user id means the drone counts as registered.
                    // Without one, a broadcast asks for registration, with the extra set to 1.
                    if (UomStateManager.getInstance().getUomuserId() != null) {
                        ToastUtils.show("无人驾驶航空器已经登记成功");
                        UomStateManager.getInstance().setRegistration(true);
                        // Sends the registration data to the device, then reports activation for
                        // the serial code with the value "1". The result of that report is only
                        // logged or ignored.
                        DeviceClientCmd.getInstance().tryToPutRegistrationData();
                        ActivationUOMManager.getInstance()
                                .reportActivation(UomStateManager.getInstance().getUdidsnCode(), "1",new IActionListener<String>(){
                                    @Override
                                    public void onSuccess(String result) {
                                        Dbug.i(TAG,"");
                                        }

                                    @Override
                                    public void onError(int error, String errorMsg) {

                                            }
                                });
                        // Returns here so the needs-registration broadcast in the else branch is
                        // not also sent.
                        return;
                    }else{
                        Intent intent = new Intent("device_need_registration");
                        intent.putExtra("key_registrration_state",1);
                        applicationContext.sendBroadcast(intent);
                    }
                } else {
                    // A non-zero status posts the logout parameters to the backend over cellular,
                    // with no listener for the result. It then clears the local registration,
                    // sends the cancel data to the device and broadcasts that registration is
                    // needed, with no extra.
                    HttpManager.getInstance().postAsync(
                            "https://www.drone-vendor.example/api//uom/upload",
                            UomStateManager.getInstance().getRxHeader(),
                            UomStateManager.getInstance().getRxLogoutParams(),
                            NetworkClientHelper.NetworkType.CELLULAR,
                            null
                    );
                    UomStateManager.getInstance().setRegistration(false);
                    UomStateManager.getInstance().setUomuserId(null);
                    DeviceClientCmd.getInstance().tryToPutCancelRegistrationData();
                    Intent intent = new Intent("device_need_registration");
                    applicationContext.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Dbug.d(TAG, "测试UOM queryIdFromCode onError: " + msg);

                // Retries at most twice, 1000 ms apart, on the main thread. Each retry runs the
                // whole query again.
                if (checkTime < 2) {
                    checkTime++;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryRegistFromUom();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Returns silently when not initialized. The HTTP request is issued from the main thread, and
     * only a response with code 1 and an accepted page address continues. getUomWeb also triggers
     * page extraction.
     */
    public void queryUomUrl(boolean getUomWeb) {
        if (!isInitialized)
            return;
        mainHandler.post(() -> {
            Map<String, String> params = new HashMap<>();
            // The device serial code identifies which record the backend returns.
            params.put("serial_number", UomStateManager.getInstance().getUdidsnCode());
            HttpManager.getInstance().getAsync(
                    "https://www.drone-vendor.example/api//uom/query",
                    UomStateManager.getInstance().getRxHeader(),
                    params,
                    NetworkClientHelper.NetworkType.CELLULAR,
                    new OperationListener() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // getInt and getString throw JSONException when "code" or "msg" is
                                // missing, which ends in the catch below.
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("msg");
                                if (code == 1) {
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    // optString defaults to an empty string, so a missing url
                                    // fails isValidUomUrl and nothing further happens.
                                    String url = dataObject.optString("url", "");
                                    String status = dataObject.optString("status", "");
                                    String registration = dataObject.optString("registration_mark", "");
                                    if (isValidUomUrl(url)) {
                                        // The backend's registration mark is stored and sent to
                                        // the device only when it is non-empty and its status
                                        // equals the literal compared here.
                                        if(!registration.isEmpty()&&status.equals("正常")){
                                            UomStateManager.getInstance().setUomuserId(registration);
                                            DeviceClientCmd.getInstance().tryToPutRegistrationData();
                                        }
                                        if (getUomWeb) {
                                            // Extracts 1500 ms after the page reports finished.
                                            // The callback runs on the main thread, from the
                                            // JavaScript result or the error path.
                                            extractUavInfo(url, new UomExtractCallback() {
                                                @Override
                                                public void onSuccess(UomBean uavInfo) {
                                                    WifiHelper.bindNetwork(applicationContext);
                                                    Dbug.i(TAG, "UOM信息提取成功: " + uavInfo.toString());
                                                    UomStateManager.getInstance().setUomBean(uavInfo);
                                                    // Counts as registered only when the parsed status
                                                    // equals the literal and the parsed serial equals
                                                    // the device's serial code. Any other result takes
                                                    // the same logout path as queryRegistFromUom's
                                                    // non-zero status.
                                                    if (uavInfo.getStatus().equals("正常")
                                                            && uavInfo.getSerial_no().equals(UomStateManager.getInstance().getUdidsnCode())) {
                                                        ToastUtils.show("无人驾驶航空器已经登记成功");
                                                        UomStateManager.getInstance().setUomuserId(uavInfo.getRegistration_marks());
                                                        DeviceClientCmd.getInstance().tryToPutRegistrationData();
                                                    } else {
                                                        ToastUtils.show("无人驾驶航空器未实名登记");
                                                        HttpManager.getInstance().postAsync(
                                                                "https://www.drone-vendor.example/api//uom/upload",
                                                                UomStateManager.getInstance().getRxHeader(),
                                                                UomStateManager.getInstance().getRxLogoutParams(),
                                                                NetworkClientHelper.NetworkType.CELLULAR,
                                                                null
                                                        );
                                                        UomStateManager.getInstance().setRegistration(false);
                                                        UomStateManager.getInstance().setUomuserId(null);
                                                        DeviceClientCmd.getInstance().tryToPutCancelRegistrationData();
                                                        Intent intent = new Intent("device_need_registration");
                                                        applicationContext.sendBroadcast(intent);
                                                    }
                                                }

                                                @Override
                                                public void onError(String error) {
                                                    // A failed extraction only logs and broadcasts that
                                                    // registration is needed. It does not clear the
                                                    // stored registration.
                                                    Dbug.e(TAG, "UOM提取失败: " + error);
                                                    Intent intent = new Intent("device_need_registration");
                                                    applicationContext.sendBroadcast(intent);
                                                }
                                            }, 1500);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Reports through handleExtractionError, which also resets any
                                // extraction state.
                                handleExtractionError("数据格式错误");

                            }
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
        });
    }

    /**
     * 提取UOM信息（入口方法，包含时序控制）
     *
     * @param url      UOM查询页面URL
     * @param callback 提取回调
     */
    public void extractUavInfo(String url, UomExtractCallback callback, int delay) {
        // The precondition is checked before taking the extraction slot, so an uninitialized call
        // does not leave isExtracting set.
        if (!isInitialized) {
            callback.onError("提取器未初始化");
            return;
        }

        // Atomically claims the single extraction slot. A losing caller gets an error and must not
        // call cleanup, because that would end the run already in progress.
        if (!isExtracting.compareAndSet(false, true)) {
            callback.onError("正在提取中，请稍后再试");
            return;
        }

        // Per-run state is stored before any network or page work, because the asynchronous
        // callbacks read it later.
        this.mCallback = callback;
        isCancel = false;
        userUrl = url;
        Dbug.d(TAG, "UOM页面加载点击:" + userUrl);
        // While on Wi-Fi, the page is loaded over the phone network. The callback is passed to
        // WifiHelper.bindPhoneNetwork, and loading starts only once onAvailable fires; when no
        // mobile network comes in time, onUnavailable ends the run. Without Wi-Fi, loading starts
        // at once.
        if (MainApplication.getApplication().connectedWifi) {
            // 确保切换到手机网络环境
            final ConnectivityManager connMgr = (ConnectivityManager) applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 创建网络状态回调
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Dbug.i(TAG, "onAvailable.... ");
                    if (null != connMgr) {
                        // bindProcessToNetwork routes the app's new sockets, including the
                        // WebView's, over the mobile network. A failed bind ends the run.
                        boolean bindSuccess = connMgr.bindProcessToNetwork(network);
                        if (!bindSuccess) {
                            handleExtractionError("网络绑定失败");
                            return;
                        }
                        // Checked after binding, because cancelSync may run while the network
                        // request is still pending.
                        if (isCancel) {
                            handleExtractionError("操作已取消");
                            return;
                        }

                        sycnUomStatus(delay);
                    }
                }

                @Override
                public void onLost(Network network) {
                    // onLost and onUnavailable arrive on a ConnectivityManager thread, so the
                    // error path is posted to the main thread.
                    mainHandler.post(() -> handleExtractionError("网络连接丢失"));
                }

                @Override
                public void onUnavailable() {
                    // No mobile network came within the request's timeout (no SIM or data off).
                    mainHandler.post(() -> handleExtractionError("无法使用移动网络"));
                }
            };
            // 绑定手机网络
            WifiHelper.bindPhoneNetwork(applicationContext, mNetworkCallback);
        } else {
            // Without Wi-Fi the default network is used as it is, so loading starts at once.
            sycnUomStatus(delay);
        }
    }

    // 安全移除网络回调
    private void clearNetworkCallback() {
        // The reference is swapped out under the lock, so only one of two concurrent callers
        // unregisters the callback.
        ConnectivityManager.NetworkCallback callbackToRemove = null;
        synchronized (this) {
            callbackToRemove = mNetworkCallback;
            mNetworkCallback = null; // 立即清除引用
        }

        if (callbackToRemove != null) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager)
                        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    // unregisterNetworkCallback throws IllegalArgumentException for a callback it
                    // does not know, which is caught and logged below.
                    connMgr.unregisterNetworkCallback(callbackToRemove);
                }
            } catch (IllegalArgumentException e) {
                // 回调未注册时的防护
                Dbug.w(TAG, "NetworkCallback already unregistered or invalid");
            }
        }
    }

    // 网络连接后执行的流程
    private void sycnUomStatus(int delay) {
        // Posted because onAvailable runs off the main thread, and the WebView may only be touched
        // on the main thread.
        mainHandler.post(() -> {
            try {
                // 防重复加载标记，防止同一URL被多次触发时执行重复操作
                webView.setWebViewClient(new WebViewClient() {

                    // Belongs to this client instance. A new client is set for each run, so each
                    // run starts with no remembered URL.
                    private String lastFinishedUrl = null;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // 页面开始加载时取消待执行的提取任务
                        if (pendingExtractionRunnable != null) {
                            // A new navigation, such as a client-side redirect, cancels the
                            // pending read, so text is only read after the last page to finish.
                            mainHandler.removeCallbacks(pendingExtractionRunnable);
                            pendingExtractionRunnable = null;
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (isCancel) return;

                        // A second finish for the same URL is ignored, so the delay is not
                        // restarted by repeated events.
                        if (url.equals(lastFinishedUrl)) {
                            return;
                        }
                        lastFinishedUrl = url;

                        Dbug.d(TAG, "UOM页面加载完成=" + url);

                        // 移除之前的任务（防止多次触发）
                        if (pendingExtractionRunnable != null) {
                            // Only one read is ever pending. For example, with delay 1500, a
                            // finish at 0 ms and another URL finishing at 400 ms give a single
                            // read at 1900 ms.
                            mainHandler.removeCallbacks(pendingExtractionRunnable);
                        }

                        // 新建任务并保存引用
                        pendingExtractionRunnable = () -> extractRenderedHtml(view);

                        // 一次性延迟执行
                        mainHandler.postDelayed(pendingExtractionRunnable, delay);
                    }

                    // The single-error overload of onReceivedError reports main-frame load
                    // failures here. Each one ends the run through handleExtractionError.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Dbug.e(TAG, "UOM页面加载错误: " + description);
                        // Errors whose text includes "net::ERR_" also show a hint to disconnect
                        // the drone and use a network.
                        if (description.contains("net::ERR_")) {
                            ToastUtils.show("请断开无人机且连接网络后同步");
                        }
                        handleExtractionError("UOM页面加载错误");
                    }
                });

                // 开始加载页面
                Dbug.d(TAG, "UOM页面加载开始");
                // Loads the address stored by extractUavInfo, not a value passed in, so it always
                // loads the current run's page.
                webView.loadUrl(userUrl);
            } catch (Exception e) {
                // Any exception while setting up or loading ends the run, so isExtracting does not
                // stay set.
                handleExtractionError("UOM页面加载异常");
            }
        });
    }

    // 取消同步
    public void cancelSync() {
        // The flag is set before cleanup so that network or page callbacks arriving late see it.
        // The stored callback is dropped without being told.
        isCancel = true;
        cleanupAfterExtraction();
    }

    // 验证URL是否为有效UOM链接
    public boolean isValidUomUrl(String url) {
        // Requires the fragment path, then https, no user-info part, and exactly the host named
        // below. A malformed URI returns false, and so does null.
        if (url == null || !url.contains("/#/uav-regist-show/")) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && "uom.caac.gov.cn".equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * 提取页面渲染后的文本内容
     */
    private void extractRenderedHtml(WebView view) {
        // 使用JavaScript获取渲染后的页面文本
        view.evaluateJavascript(
                "(function() { return document.body.innerText; })()",
                new ValueCallback<String>() {
                    // evaluateJavascript returns the value JSON-encoded, so an empty body arrives
                    // as two quote marks, a missing one as "null", and line breaks as the two
                    // characters backslash and n.
                    @Override
                    public void onReceiveValue(String html) {
                        Dbug.i(TAG, "UOM页面内容获取=" + html);
                        if (html != null && !html.isEmpty() && !"null".equals(html) && !"\"\"".equals(html)) {
                            // The static line-based parse is used here. The regex path in
                            // parseUomHtml is not involved.
                            UomBean uomBean = parse(html,userUrl);

                            // 回调成功
                            if (mCallback != null) {
                                // The callback runs before cleanup, because cleanupAfterExtraction
                                // sets mCallback to null.
                                mCallback.onSuccess(uomBean);
                            }

                            cleanupAfterExtraction();
                        } else {
                            Dbug.e(TAG, "获取HTML失败，内容为空");
                            // An empty result ends the run as an error.
                            handleExtractionError("获取HTML失败，内容为空");
                        }
                    }
                }
        );
    }

    /**
     * 解析HTML提取UOM信息
     */
    private UomBean parseUomHtml(String html, String url) {
        // 提取所有文本内容用于解析
        UomBean uomBean = new UomBean();
        // Regex-based parsing: HTML tags and whitespace are collapsed, each pattern is matched,
        // and every setter receives a field, or null when its pattern did not match.
        String text = extractTextFromHtml(html);
        Map<String, String> dataMap = extractUomInfoFromText(text);
        uomBean.setUrl(url);
        uomBean.setRegistration_marks(dataMap.get(REGISTRATION_MARKS));
        uomBean.setManufacturer(dataMap.get(MANUFACTURER));
        uomBean.setSerial_no(dataMap.get(SERIAL_NO));
        uomBean.setAircraft_name(dataMap.get(AIRCRAFT_NAME));
        uomBean.setEmpty_weight(dataMap.get(EMPTY_WEIGHT));
        uomBean.setMtow(dataMap.get(MTOW));
        uomBean.setType(dataMap.get(TYPE));
        uomBean.setIssued_to(dataMap.get(ISSUED_TO));
        uomBean.setMobile_phone(dataMap.get(MOBILE_PHONE));
        uomBean.setStatus(dataMap.get(STATUS));
        uomBean.setDate_of_registration(dataMap.get(DATE_OF_REGISTRATION));
        Dbug.i(TAG, "解析数据 " + dataMap.toString());
        return uomBean;
    }

    /**
     * 从HTML提取纯文本
     */
    private String extractTextFromHtml(String html) {
        // 移除HTML标签，保留文本内容
        return html.replaceAll("<[^>]*>", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * 从文本提取UOM信息
     */
    private Map<String, String> extractUomInfoFromText(String text) {
        Map<String, String> dataMap = new HashMap<>();

        // PATTERNS and KEYS are parallel arrays: the match for PATTERNS[i] is stored under
        // KEYS[i], so both must keep the same order and length.
        for (int i = 0; i < PATTERNS.length; i++) {
            Matcher matcher = PATTERNS[i].matcher(text);
            // Only the first match of each pattern is used.
            if (matcher.find()) {
                // Logs every group, including group 0, which is the whole match.
                for (int k = 0; k <= matcher.groupCount(); k++) { // 0 是整个匹配，1+ 是捕获组

                    Dbug.i(TAG, "解析数据 Group-" + k + ": " + matcher.group(k));
                }
                String value = matcher.group(1);
                // Blank captures are skipped, so that key is absent and map lookups return null.
                if (value != null && !value.trim().isEmpty()) {
                    dataMap.put(KEYS[i], value.trim());
                }
            }
        }
        return dataMap;
    }

    private void handleExtractionError(String error) {
        // Copied first, because cleanupAfterExtraction sets mCallback to null before the error is
        // delivered.
        UomExtractCallback callback = mCallback;
        cleanupAfterExtraction();
        if (callback != null) {
            callback.onError(error);
        }
    }

    // 清理提取状态与相关资源
    private void cleanupAfterExtraction() {
        // The slot is freed first, so a callback that starts a new run from onError is accepted.
        isExtracting.set(false);
        mCallback = null;
        if (pendingExtractionRunnable != null) {
            mainHandler.removeCallbacks(pendingExtractionRunnable);
            pendingExtractionRunnable = null;
        }
        // Posted because cleanup can be called from network-callback threads, while the WebView
        // needs the main thread.
        mainHandler.post(() -> {
            if (isWebViewOwned && webView != null) {
                webView.stopLoading();
                webView.setWebViewClient(null);
            }
        });
        // Unregisters any phone-network request, then calls WifiHelper.bindNetwork.
        clearNetworkCallback();
        WifiHelper.bindNetwork(applicationContext);
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // Runs on the main thread, so it also happens after any WebView work already posted.
        mainHandler.post(() -> {
            try {
                clearNetworkCallback();
                if (applicationContext != null) {
                    WifiHelper.bindNetwork(applicationContext);
                }
                if (webView != null) {
                    webView.stopLoading();
                    webView.setWebViewClient(null);
                    webView.setWebChromeClient(null);
                    webView.clearHistory();
                    webView.clearCache(true);
                    webView.removeAllViews();

                    // A caller-supplied view is cleared but not destroyed, and its owner remains
                    // responsible for it.
                    if (isWebViewOwned) {
                        webView.destroy();
                    }
                    webView = null;
                }
            } catch (Exception e) {
                Dbug.e(TAG, "destroy error" + e);
            } finally {
                // The finally block resets state even if teardown throws. With instance set to
                // null, the next getInstance returns a new manager that needs initialize again.
                isInitialized = false;
                isExtracting.set(false);
                mCallback = null;
                instance = null;
            }
        });
    }

    /**
     * onSuccess receives the parsed bean and onError receives a short message. Only one of them is
     * called per run, from the main thread.
     */
    public interface UomExtractCallback {
        void onSuccess(UomBean uavInfo);

        void onError(String error);
    }

    /**
     * Line-based parser: each field value is the first usable line after the line holding its
     * label. Null or empty text gives a bean with only the URL set.
     */
    public static UomBean parse(String rawText, String fullUrl) {
        if (rawText == null || rawText.isEmpty()) {
            return createEmptyBean(fullUrl);
        }

        // 标准化文本
        String normalizedText = rawText.replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace('\u3000', ' ')
                .replace('\t', ' ')
                .replaceAll(" +", " ");

        // Splits into lines after normalization. For example, "登记标志\nABC" with an escaped break
        // becomes two lines, the label then "ABC".
        String[] lines = normalizedText.split("\n");
        List<String> trimmedLines = new ArrayList<>(lines.length);
        for (String line : lines) {
            trimmedLines.add(line.trim());
        }

        /*-------------------------------------------------
         * 0. 提前判断是否注销
         *------------------------------------------------*/
        boolean cancelled = normalizedText.contains(LOGGED_OUT_CN)
                || normalizedText.toLowerCase().contains(LOGGED_OUT_EN.toLowerCase());

        /*-------------------------------------------------
         * 1. 逐行扫描 Key → Value
         *------------------------------------------------*/
        String registrationMarks = extractValue(trimmedLines, "登记标志", "Registration Marks");
        // The manufacturer line is split on "/" below, so it is kept whole here.
        String manufacturerLine = extractValue(trimmedLines,
                "航空器型号和制造人",
                "Manufacturer And Manufacturer's Designation Of Aircraft");
        String serialNo = extractValue(trimmedLines, "序号", "Serial No");
        String aircraftName = extractValue(trimmedLines, "产品名称", "Aircraft Name");
        String emptyWeight = extractValue(trimmedLines, "空机重量", "Empty Weight");
        String mtow = extractValue(trimmedLines, "最大起飞重量", "MTOW");
        String type = extractValue(trimmedLines, "类型", "Type");
        String issuedTo = extractValue(trimmedLines, "本证发给", "Issued To");
        String mobilePhone = extractValue(trimmedLines, "联系手机", "Mobile Phone");
        String statusRaw = extractValue(trimmedLines, "状态", "Status");
        String dateOfReg = extractValue(trimmedLines, "注册日期", "Date Of Registration");

        /*-------------------------------------------------
         * 2. 拆分制造人 / 型号
         *------------------------------------------------*/
        String manufacturer = null, designation = null;
        // With "A / B / C", manufacturer is "A" and designation is "C", and the middle part is
        // dropped. With no "/", only designation is set.
        if (manufacturerLine != null && !manufacturerLine.isEmpty()) {
            String[] parts = manufacturerLine.split("/");
            if (parts.length >= 2) {
                manufacturer = parts[0].trim();
                designation = parts[parts.length - 1].trim();
            } else {
                designation = manufacturerLine.trim();
            }
        }

        /*-------------------------------------------------
         * 3. 修正状态（已注销或无状态时视为注销）
         *------------------------------------------------*/
        String status = cancelled || statusRaw == null ? "注销" : statusRaw;

        /*-------------------------------------------------
         * 4. 组装 Bean
         *------------------------------------------------*/
        return new UomBean(
                fullUrl,
                registrationMarks,
                manufacturer,
                designation,
                serialNo,
                aircraftName,
                emptyWeight,
                mtow,
                type,
                issuedTo,
                mobilePhone,
                status,
                dateOfReg
        );
    }

    /* ==================================================
     * 工具方法：在列表中给定中/英文 Key，取其下方第一个非空行作为 Value
     * ==================================================*/
    private static String extractValue(List<String> lines, String cnKey, String enKey) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A line matches its key when it contains the Chinese label, or the English label
            // ignoring case.
            if (!line.contains(cnKey) && !line.toLowerCase().contains(enKey.toLowerCase())) {
                continue;
            }
            // 下一行开始找第一个非空行
            for (int j = i + 1; j < lines.size(); j++) {
                String next = lines.get(j);
                // Empty lines and English caption lines, such as "Registration Marks:", are
                // skipped while looking for the value.
                if (next.isEmpty()) continue;

                // 跳过英文标题行
                if (isEnglishCaption(next)) continue;

                return next;
            }
        }
        // Null when no line contains the key, or when nothing usable follows it.
        return null;
    }

    // 判断是否是英文标题行
    private static boolean isEnglishCaption(String line) {
        // A caption ends in a colon, has no Han characters, and before the colon holds only
        // letters, digits, spaces and & ' - . /. For example, "Serial No.:" is a caption, "ABC123"
        // is not because it has no colon, and a Chinese label with a colon is not because it has
        // Han characters.
        if (line == null || line.isEmpty()) return false;

        // 检查是否以冒号结尾
        if (!line.endsWith(":")) return false;

        // 检查是否包含中文字符
        for (char c : line.toCharArray()) {
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                return false;
            }
        }

        // 移除冒号后检查是否全是英文字符
        String contentWithoutColon = line.substring(0, line.length() - 1).trim();
        // A line that is only a colon counts as a caption, so it is skipped.
        if (contentWithoutColon.isEmpty()) return true; // 如":"

        // 检查是否包含英文字母、数字、空格、常用标点和特殊字符
        return contentWithoutColon.matches("^[A-Za-z0-9\\s&'\\-./]+$");
    }

    /* ==================================================
     * 空壳 Bean
     * ==================================================*/
    private static UomBean createEmptyBean(String url) {
        // Every field except the URL is null, including status, unlike parse's normal path, which
        // puts the cancelled value in place of a missing status.
        return new UomBean(url, null, null, null, null,
                null, null, null, null, null,
                null, null, null);
    }
}
