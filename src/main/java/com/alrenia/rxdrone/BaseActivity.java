/*
 * Base activity that ties each screen's lifecycle to Wi-Fi state and to the device links. On
 * creation it registers with the application and with the shared Wi-Fi helper. When Wi-Fi
 * connects, the phone's IP subnet selects a device family (PLANE_TYPE 1, 2 or 0) and the matching
 * link: a communication service, a Wi-Fi network binding followed by UDP GPS client and server
 * setup, or a socket service. A receiver that is live from onStart to onStop handles the
 * registration broadcasts. Permission requests show a short banner at the top before the system
 * prompt appears.
 */
package com.alrenia.rxdrone;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Util.LangUtil;
import com.Util.PermissionHelper;
import com.Util.SoundPoolHelper;
import com.Util.UDPClientGPS;
import com.Util.UDPServerGPS;
import com.Util.WifiHelper;
import com.Util.net.UomRxManager;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.OnWifiCallBack;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.device.cmd.CommandHandler;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.service.hdservice.CommunicationService;
import com.alrenia.widget.IjkVideoView;
import com.jieli.lib.stream.tools.CommandHub;
import com.task.IGpsListener;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseActivity  extends AppCompatActivity implements IConstant,IActions, OnWifiCallBack {
    /**
     * Holds the callback that connectQZ is still waiting on, or null. It is atomic so that
     * onAvailable and unregisterQzNetworkCallback each claim it at most once with compareAndSet or
     * getAndSet, and the same callback is never unregistered twice.
     */
    private final AtomicReference<ConnectivityManager.NetworkCallback> qzNetworkCallback = new AtomicReference<>();
    /**
     * Static, so every subclass instance shares it; it is reassigned in both attachBaseContext and
     * onCreate.
     */
    public static MainApplication mApplication;
    protected final String TAG = getClass().getSimpleName();
    /**
     * Static helper shared by all activities; each instance adds itself as a callback in onCreate
     * and removes itself in onDestroy.
     */
    public static WifiHelper mWifiHelper;
    /**
     * Created on the first onStart and set back to null in onStop, so each onStart registers a
     * fresh receiver.
     */
    private BaseWifiBroadcastReceiver mReceiver;

    /**
     * Built on first use and then reused, so repeated registration broadcasts show one dialog
     * instead of stacking several.
     */
    private NotifyDialog mRegistrationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = MainApplication.getApplication();
        // Paired with popActivity in onDestroy; the application's activity stack stays balanced
        // only if both calls run.
        mApplication.pushActivity(this);
        mWifiHelper = WifiHelper.getInstance(mApplication);
        // Must be matched by the unregister call in onDestroy; otherwise the shared static helper
        // keeps calling back into a destroyed activity.
        mWifiHelper.registerOnWifiCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver only listens while the activity is visible, from onStart to onStop.
        registerBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the helper to check the current network each time the activity comes back to the
        // foreground.
        mWifiHelper.queryCurrentNetwork();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApplication.popActivity(this);
        mWifiHelper.unregisterOnWifiCallback(this);
        // 清理动态创建的View
        removeExplanationBanner();
        // Drops any connectQZ callback still pending, so it cannot bind the process or start the
        // UDP setup after this activity is gone.
        unregisterQzNetworkCallback();
    }

    /**
     * Chooses the device family by the phone's Wi-Fi subnet. An address on any other subnet does
     * nothing.
     */
    @Override
    public void onConnected(WifiInfo wifiInfo) {
        if(mWifiHelper != null) {
            String appIp = mWifiHelper.getConnectedWifiIp();
            if (appIp.contains("192.168.80.")) {
                mApplication.connectedWifi = true;
                MainApplication.PLANE_TYPE = 1;
                // Passes the phone's own address, not the device's, to the service as connect_ip.
                connectDevice(appIp);
            } else if(appIp.contains("192.168.28.")){
                MainApplication.PLANE_TYPE = 2;
                // Uses a fixed device address instead of appIp; connectedWifi is set only after
                // the network request has been registered.
                connectQZ("192.168.28.1");
                mApplication.connectedWifi = true;
            } else if(appIp.contains("192.168.8.")) {
                MainApplication.PLANE_TYPE = 0;
                // Unlike the other two branches, this one leaves connectedWifi unchanged.
                initSocket();
            }
        }
    }

    /**
     * On a Wi-Fi error it marks the link down, stops the GPS UDP client and the application
     * socket, then broadcasts a connection timeout to whoever listens for it.
     */
    @Override
    public void onError(int errCode) {
        mApplication.connectedWifi = false;
        closeClientGps();
        mApplication.CloseSocket();
        getApplicationContext().sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
    }

    /**
     * Copies the base context's whole configuration over the override and keeps only the requested
     * uiMode. The locale chosen in attachBaseContext therefore survives, while the day or night
     * mode still follows the request.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The configuration is captured once, with the locale already applied, so the wrapper
        // below can reapply it.
        Context context = LangUtil.getContextLocale(newBase);
        final android.content.res.Configuration configuration = context.getResources().getConfiguration();

        // The wrapper resets any later override to the captured locale configuration, so no
        // override can switch the app's language back.
        super.attachBaseContext(new ContextThemeWrapper(context, R.style.AppTheme){
            @Override
            public void applyOverrideConfiguration(Configuration overrideConfiguration) {
                if (overrideConfiguration != null) {
                    overrideConfiguration.setTo(configuration);
                }
                super.applyOverrideConfiguration(overrideConfiguration);
            }
        });

        // attachBaseContext runs before onCreate, so the application is looked up here as well and
        // checked for null before the voice set is chosen.
        mApplication = MainApplication.getApplication();
        if(mApplication != null){
            // languageMode 1 selects voice set 1, and any other mode selects set 3.
            if(mApplication.languageMode == 1){
                SoundPoolHelper.getInstance().initVoice(1);
            }else {
                SoundPoolHelper.getInstance().initVoice(3);
            }
        }

    }

    private void registerBroadCastReceiver(){
        if(mReceiver == null){
            mReceiver = new BaseWifiBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter("device_need_registration");
        filter.addAction("device_check_registration");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The overload that takes a flag exists from API 26; older versions use the
            // two-argument form. Both register on the application context, so unregistering must
            // use the same context.
            MainApplication.getApplication().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            MainApplication.getApplication().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * The IllegalArgumentException thrown for a receiver that was never registered is caught and
     * logged. The field is cleared in every case, so the next onStart starts from scratch.
     */
    private void unregisterBroadcastReceiver() {
        if(mReceiver != null){
            try {
                MainApplication.getApplication().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Dbug.e(TAG, "Receiver not registered: " + e.getMessage());
            }
            mReceiver = null;
        }
    }

    /**
     * All the permission methods follow the same pattern. They return false without asking until
     * the policy is agreed. They return true only when every permission in the group is already
     * granted. Otherwise they show the banner, ask asynchronously and return false, and the answer
     * arrives in the activity's permission result callback with the given request code.
     */
    public boolean requestPermissionsLocation() {
        if(!mApplication.isHasAgree){
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        String[] locationPermissions = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.LOCATION);
        if (PermissionHelper.hasAllPermissions(getApplicationContext(), locationPermissions)) {
            return true;
        }
        requestPermissionsWithBanner(locationPermissions, 110, getString(R.string.request_location_permission));
        return false;
    }
    public boolean requestPermissionsMedia() {
        if(!mApplication.isHasAgree){
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        String[] ss = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.STORAGE_MEDIA);
        if (PermissionHelper.hasAllPermissions(getApplicationContext(), ss)) {
            return true;
        }
        // Media and music share request code 111, so a result for 111 may come from either
        // request.
        requestPermissionsWithBanner(ss, 111, getString(R.string.request_sdcard_permission));
        return false;
    }

    public boolean requestPermissionsMusic(){
        if(!mApplication.isHasAgree){
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        String[] ss = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.STORAGE_MUSIC);
        if (PermissionHelper.hasAllPermissions(getApplicationContext(), ss)) {
            return true;
        }
        requestPermissionsWithBanner(ss, 111, getString(R.string.request_music_permission));
        return false;
    }

    public boolean requestPermissionsBle() {
        if(!mApplication.isHasAgree){
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        String[] ss = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.BLUETOOTH);
        if (PermissionHelper.hasAllPermissions(getApplicationContext(), ss)) {
            return true;
        }
        // Bluetooth and the combined start request share request code 116.
        requestPermissionsWithBanner(ss, 116, getString(R.string.request_ble_permission));
        return false;
    }

    public boolean requestPermissionsStart() {
        if(!mApplication.isHasAgree){
            ToastUtils.show(R.string.read_policy);
            return false;
        }
        String[] ble_ss = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.BLUETOOTH);
        String[] loc_ss = PermissionHelper.getPermissionsForGroup(PermissionHelper.PermissionGroup.LOCATION);
        // The Bluetooth permissions come first and the location permissions follow, with no
        // duplicates removed; for example, 2 plus 3 entries give a 5-element request.
        String[] ss = new String[ble_ss.length + loc_ss.length];
        System.arraycopy(ble_ss, 0, ss, 0, ble_ss.length);
        System.arraycopy(loc_ss, 0, ss, ble_ss.length, loc_ss.length);
        if (PermissionHelper.hasAllPermissions(getApplicationContext(), ss)) {
            return true;
        }
        requestPermissionsWithBanner(ss, 116, getString(R.string.request_all_permission));
        return false;
    }

    /**
     * The banner currently shown, or null; only one is tracked at a time.
     */
    private View mExplanationBanner;

    /**
     * Adds a text view directly to the window's decor view, centred at the top, so it appears
     * whatever layout the subclass uses.
     */
    private void showExplanationBanner(String message) {
        removeExplanationBanner(); // 移除之前的

        TextView bannerView = new TextView(this);
        bannerView.setText(message);
        bannerView.setTextColor(Color.BLACK); // 黑色字体
        bannerView.setTextSize(16);
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setPadding(64, 40, 64, 40);

        // 设置半透明白色背景 + 圆角
        GradientDrawable shape = new GradientDrawable();
        // ARGB value: an alpha of 0xDD (221 of 255, about 87%) over white.
        shape.setColor(0xDDFFFFFF);
        shape.setCornerRadius(40);
        bannerView.setBackground(shape);

        // 添加到 decorView 的顶部
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Converts dp to pixels with rounding. At density 2.0, 8 dp gives 8*2+0.5 = 16.5,
        // truncated to 16 px, and 24 dp gives 48 px.
        int margin8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
        int margin24 = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
        params.topMargin = margin8; // 距离顶部 8dp
        params.leftMargin = margin24;
        params.rightMargin = margin24;

        decorView.addView(bannerView, params);
        mExplanationBanner = bannerView;

        // 淡入动画
        bannerView.setAlpha(0f);
        // Fades in over 200 ms; 3 seconds later the same removal runs that a new banner or
        // onDestroy would trigger.
        bannerView.animate().alpha(1f).setDuration(200).start();

        // 3秒后自动隐藏
        bannerView.postDelayed(this::removeExplanationBanner, 3000);
    }

    /**
     * Fades the banner out over 200 ms, then detaches it and clears the field in the end action.
     * If the banner has no parent, only the field is cleared. When the field is already null the
     * call does nothing, so it can be called repeatedly.
     */
    private void removeExplanationBanner() {
        if (mExplanationBanner != null) {
            ViewGroup parent = (ViewGroup) mExplanationBanner.getParent();
            if (parent != null) {
                mExplanationBanner.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            parent.removeView(mExplanationBanner);
                            mExplanationBanner = null;
                        })
                        .start();
            } else {
                mExplanationBanner = null;
            }
        }
    }

    /**
     * Shows the banner first and asks for the permissions 500 ms later, so the message appears
     * before the system prompt.
     */
    private void requestPermissionsWithBanner(String[] permissions, int requestCode, String message) {
        // 显示简短通知
        showExplanationBanner(message);

        // 延迟后请求权限
        new Handler().postDelayed(() -> {
            // The Handler created with no arguments uses the looper of the calling thread, which
            // is the main thread for these UI calls.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }, 500);
    }

    /**
     * Inner class, so it holds a reference to its activity. It is registered on the application
     * context and removed in onStop.
     */
    private class BaseWifiBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an empty action returns at once; actions not listed in the switch
            // are ignored.
            String action = null;
            if(intent != null){
                action = intent.getAction();
                if(TextUtils.isEmpty(action)){
                    return;
                }
            }else {
                return;
            }
            switch (action){
                case "device_need_registration":
                    showRegistrationDialog(BaseActivity.this);
                    break;
                case "device_check_registration":
                    // The registration query runs only after the policy is agreed, and the manager
                    // is initialised on every broadcast before each query.
                    if(mApplication.isHasAgree) {
                        UomRxManager.getInstance().initialize(getApplicationContext());
                        UomRxManager.getInstance().queryRegistFromUom();
                    }
                    break;
            }
        }
    }

    /**
     * Returns if the given activity is null or finishing. Otherwise it builds the dialog once and
     * shows it only when it is not already showing. The negative button dismisses it; the positive
     * button plays sound 2 and opens DeviceSettingActivity with 3, leaving the dialog as it is.
     */
    public void showRegistrationDialog(BaseActivity activity) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        if(null == mRegistrationDialog){
            mRegistrationDialog = NotifyDialog.newInstance(R.string.dialog_warning, R.string.update_registration_sta,
                                    R.string.cancel, R.string.submit, new NotifyDialog.OnNegativeClickListener() {
                        @Override
                        public void onClick() {
                            mRegistrationDialog.dismiss();
                        }
                    }, new NotifyDialog.OnPositiveClickListener() {
                        @Override
                        public void onClick() {
                            SoundPoolHelper.getInstance().play(2);
                            DeviceSettingActivity.start(BaseActivity.this, 3);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
            // Back and outside touches do not close it, so only the two buttons act on it.
            mRegistrationDialog.setCancelable(false);
        }
        if(!mRegistrationDialog.isShowing()) {
            mRegistrationDialog.show(getSupportFragmentManager(), "registration_dialog");
        }
    }

    /**
     * Replaces whatever the container holds, tagged when a non-empty tag is given. It does nothing
     * while the activity is finishing or destroyed, because a transaction on a dead activity
     * fails.
     */
    public void changeFragment(@IdRes int resId, @NonNull Fragment fragment, String FragmentTag) {
        if(fragment == null || isFinishing()) {
            return;
        }
        // isDestroyed exists only from API 17, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if(fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if(ft == null) {
                return;
            }
            if(!TextUtils.isEmpty(FragmentTag)) {
                ft.replace(resId, fragment, FragmentTag);
            } else {
                ft.replace(resId, fragment);
            }
            // Adding to the back stack means Back restores the previous fragment instead of
            // leaving the activity.
            ft.addToBackStack(null);
            // Unlike commit, this does not throw after the state has been saved, but such a change
            // can be lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        }
    }

    public void changeFragment(@IdRes int resId, @NonNull Fragment fragment) {
        changeFragment(resId, fragment, null);
    }

    /**
     * Starts the hdservice communication service with command 1, adding connect_ip only when an
     * address is given.
     */
    public void connectDevice(String connectIp) {
        boolean isConnect = ClientManager.getClient().isConnected();
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", 1);
        if(connectIp != null && !TextUtils.isEmpty(connectIp)){
            intent.putExtra("connect_ip", connectIp);
        }
        // While the app is in the background nothing is started, since Android 8 and later reject
        // startService from the background with IllegalStateException.
        if(MainApplication.getApplication().isBackground()){
            return;
        }
        startService(intent);
    }
    /**
     * getAndSet hands the pending callback to exactly one caller. An IllegalArgumentException from
     * a callback that is already unregistered is caught and logged.
     */
    private void unregisterQzNetworkCallback() {
        ConnectivityManager.NetworkCallback pending = qzNetworkCallback.getAndSet(null);
        if (pending == null) return;
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(pending);
        } catch (IllegalArgumentException e) {
            Dbug.w(TAG, "network callback already unregistered");
        }
    }

    /**
     * On API 21 and later, this asks for a Wi-Fi network without requiring internet capability, so
     * the device's access point qualifies. Once that network is available, the whole process is
     * bound to it and the UDP setup starts. Below API 21 nothing happens.
     */
    protected void connectQZ(final String connectIp_qz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            int networkType = ConnectivityManager.TYPE_WIFI;
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(networkType)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            Dbug.i(TAG,"ConnectionMSG- ConnectivityManager");
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){

                @Override
                public void onAvailable(Network network) {
                    Dbug.i(TAG,"ConnectionMSG- onAvailable.... ");
                    // Claims the callback. If onDestroy or a newer connectQZ call has already
                    // taken it, this call does nothing, so the binding and UDP setup run at most
                    // once per registration.
                    if (!qzNetworkCallback.compareAndSet(this, null)) return;
                    if(connMgr!=null){
                        connMgr.unregisterNetworkCallback(this);
                        // After binding, sockets opened by the process use this Wi-Fi network
                        // instead of the system default.
                        connMgr.bindProcessToNetwork(network);
                    }else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    // This runs on ConnectivityManager's callback thread, not the main thread.
                    initQuanZhi();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                }
            };
            try {
                if(connMgr!=null){
                    // Any callback still pending from an earlier call is dropped first, so only
                    // one is ever registered.
                    unregisterQzNetworkCallback();
                    // The field is stored before registering, so an onAvailable delivered at once
                    // still finds it.
                    qzNetworkCallback.set(networkCallback);
                    connMgr.registerNetworkCallback(request.build(), networkCallback);
                }
            }catch (Exception e){
                // If registration fails, the field is cleared while it still holds this callback,
                // and the UDP setup starts without binding to the network.
                qzNetworkCallback.compareAndSet(networkCallback, null);
                initQuanZhi();
            }
        }
    }
    /**
     * Starts the other communication service, com.alrenia.service, with command 1. This is skipped
     * in the background or while the command hub is already active.
     */
    public void initSocket(){
        if(mApplication.isBackground() || CommandHub.getInstance().isActive()){
            return;
        }
        Intent intent = new Intent(this, com.alrenia.service.CommunicationService.class);
        intent.putExtra("service_command", 1);
        startService(intent);
    }

    /**
     * Reached from onAvailable or from the failure path of connectQZ, so it sets PLANE_TYPE 2
     * again itself. The video bitmap flag and the front format 0 are set after the UDP links have
     * started.
     */
    protected void initQuanZhi() {
        initQZ("192.168.28.1");
        MainApplication.PLANE_TYPE = 2;
        IjkVideoView.isBitmapShow = true;
        mApplication.getDeviceSettingInfo().setFrontFormat(0);
    }

    /**
     * Created in initQZ on first use and disconnected in onError.
     */
    protected UDPClientGPS clientGPS;

    /**
     * The listener from getGpsListener is registered only when the client is first created.
     * Starting, resuming and requesting the message repeat on every call, and then the server
     * starts on 7081 and the video hook on 7070.
     */
    private void initQZ(String appIp) {
        if (clientGPS == null) {
            clientGPS = UDPClientGPS.getInstance();
            clientGPS.setUpdate(false);
            clientGPS.registerGpsUdpListener(getGpsListener());
        }
        clientGPS.startGpsUdp(50, appIp);
        clientGPS.resume();
        clientGPS.requestMessage();

        initUdpServer(appIp, 7081);
        initUdpVideo(appIp, 7070);
    }

    private void closeClientGps() {
        if (clientGPS != null) {
            clientGPS.disconnectGpsUdp();
        }
    }

    protected UDPServerGPS udpServerGPS;

    /**
     * Closes the socket, releases the listener and clears the field, so the next initUdpServer
     * builds the server anew.
     */
    protected void closeUdpServer() {
        if (udpServerGPS != null) {
            udpServerGPS.closeUdp();
            udpServerGPS.releaseListener();
            udpServerGPS = null;
        }
    }
    /**
     * Has three cases. With no server it gets the instance, registers the listener and starts.
     * With an open socket it registers and starts again. With a closed socket it clears the field
     * and recurses once, which then takes the first case.
     */
    protected void initUdpServer(String appIp, int port) {
        if(udpServerGPS==null){
            udpServerGPS = UDPServerGPS.getInstance();
            udpServerGPS.registerListener(iGpsListener);
            udpServerGPS.startUdp(appIp, port);
        }else {
            if(!udpServerGPS.getSocketState()){
                // A server whose socket was closed is started again, as on the first call.
                udpServerGPS = null;
                initUdpServer(appIp, port);
            }else {
                udpServerGPS.registerListener(iGpsListener);
                udpServerGPS.startUdp(appIp, port);
            }
        }
    }

    /**
     * Empty hook; subclasses override it to start their own video stream.
     */
    protected void initUdpVideo(String appIp, int port){

    }

    /**
     * Parses frames from the UDP server. A frame needs at least 6 bytes and the header bytes CC 5A
     * 01 82; byte 4 gives a length and byte 5 selects the command. The payload length is that
     * length minus 2.
     */
    private IGpsListener iGpsListener = new IGpsListener() {
        @Override
        public void onGpsResult(byte[] mbuffer) {
            if(mbuffer == null || mbuffer.length < 6){
                return;
            }
            // Frames with any other header are dropped silently.
            if(mbuffer[0]==(byte)0xCC&&mbuffer[1]==(byte)0x5A&&mbuffer[2]==(byte)(0x01)&&mbuffer[3]==(byte)(0x82)){
                int mLen = mbuffer[4]&0xFF;
                int packet_len = mLen - 2;
                switch (mbuffer[5]){
                    case (byte)0x39://播放蜂鸣声
                        break;
                    case (byte)0x40://手机重启成功
                        // A success needs byte 7 to exist and to be zero; a shorter frame counts
                        // as a failure.
                        if(mbuffer.length > 7 && mbuffer[7]==(byte)0x00){
                            showToast(R.string.update_succ);
                            UDPClientGPS.getInstance().restartDevice();
                        }else {
                            showToast(R.string.update_fail);
                        }
                        break;
                    case (byte)0x41://手机上报功能模式
                        ToastUtils.show(R.string.func_mode_rev);
                        break;
                    case (byte)0x42://手机应答固件更新校验
                        showToast(R.string.update_succ);
                        UDPClientGPS.getInstance().restartDevice();
                        break;
                    case (byte)0x43://手机应答固件更新
                        showToast(R.string.update_fail);
                        break;
                    case (byte)0x45://遥控器上报版本信息。
                        // Rejects lengths below 2 and payloads past the buffer's end. For example,
                        // mLen 12 gives packet_len 10, which copies bytes 6 to 15 and so needs at
                        // least 16 bytes.
                        if(packet_len < 0 || packet_len > mbuffer.length - 6){
                            Dbug.e(TAG, "Device desc packet length is invalid: " + mLen);
                            return;
                        }
                        byte[] fragment = new byte[packet_len];
                        System.arraycopy(mbuffer, 6, fragment, 0, fragment.length);
                        // The platform default charset is used, which is UTF-8 on Android.
                        String descTxt = new String(fragment);
                        if(TextUtils.isEmpty(descTxt)){
                            Dbug.e(TAG, "Device descTxt is empty!");
                            return;
                        }
                        DeviceDesc deviceDesc = AppUtils.parseDeviceDescTxt(descTxt);
                        if(deviceDesc == null || TextUtils.isEmpty(deviceDesc.getFirmware_version())){
                            Dbug.e(TAG, "DeviceDesc is null or Firmware_version is empty !");
                            return;
                        }
                        mApplication.setDeviceDesc(deviceDesc);
                        // setDefautParam runs first, and the VR, headless and music flags are then
                        // set to true on the stored description.
                        CommandHandler.setDefautParam();
                        mApplication.getDeviceDesc().setVr_state(true);
                        mApplication.getDeviceDesc().setHeadness_state(true);
                        mApplication.getDeviceDesc().setMusic_state(true);

                        // Sent through the application context with allow_access true, once the
                        // description has been stored.
                        Intent intent = new Intent("com.jieli.dv.running2_dev_access");
                        intent.putExtra("allow_access", true);
                        getApplication().sendBroadcast(intent);
                        return;
                    case (byte)0x46://硬件实时数据
                        break;
                    case (byte)0x47://GPS挂载状态
                        break;
                    default:
                        break;
                }

            }
        }

        // Errors from the UDP server are ignored here.
        @Override
        public void onError(int code, String msg) {

        }
    };

    /**
     * Subclasses can override this to change the listener given to the GPS client in initQZ; the
     * UDP server always uses iGpsListener directly.
     */
    protected IGpsListener getGpsListener() {
        return iGpsListener;
    }

    /**
     * Request code for the enable-Bluetooth intent; the user's answer comes back in
     * onActivityResult with it.
     */
    private static final int REQUEST_ENABLE_BT = 117;

    /**
     * Safe to call from a socket or callback thread; on the main thread runOnUiThread runs the
     * toast at once.
     */
    protected void showToast(int stringId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(stringId);
            }
        });
    }

    /**
     * Returns true only when an adapter exists and is already enabled. It returns false otherwise,
     * including after launching the system prompt, whose outcome arrives in onActivityResult.
     */
    protected boolean requestEnableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 1. 设备不支持蓝牙
        if (bluetoothAdapter == null) {
            return false;
        }

        // 2. 蓝牙已开启
        if (bluetoothAdapter.isEnabled()) {
            return true;
        }

        // 3. 检查权限
        if (PermissionHelper.hasPermissionsForGroup(this, PermissionHelper.PermissionGroup.BLUETOOTH)) {
            // 请求开启蓝牙（会弹系统弹窗：是否允许该应用使用蓝牙？）
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Launched only when the Bluetooth permission group is granted; without the
            // permissions nothing is requested and false is returned.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        return false;
    }
}
