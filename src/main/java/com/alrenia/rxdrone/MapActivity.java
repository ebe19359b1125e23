/*
 * Hosts the map screen: a map view with flight readouts, map type buttons and a no-fly-zone
 * downloader. On create it wires the views, starts the map, asks for location and loads stored
 * zones, parsing a local file on a worker thread when the shared airport list is empty. A one-shot
 * location fix is stored in the application object, and the zone download reads it from there when
 * confirmed. Download callbacks and worker threads report through mHandler, which runs on the main
 * thread, merges new zone data, saves and redraws once arrivals pause, and closes the progress
 * dialog.
 */
package com.alrenia.rxdrone;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Util.AppFlyzoneSettingsUtil;
import com.Util.FileUtil;
import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.alrenia.bean.map.FlyMapOpenaipDataBean;
import com.alrenia.bean.map.RxFlyMapDataBean;
import com.alrenia.bean.map.RxLngLat;
import com.alrenia.dialog.DownloadFlyZoneDialog;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.interfaces.OnClickStateListener;
import com.alrenia.interfaces.OperationListener;
import com.alrenia.interfaces.RxMapListener;
import com.alrenia.widget.RxMapAmapView;
import com.task.FlyZoneDownload;
import com.task.FlyZoneDownloadAip;

/**
 * 地图页面
 */
public class MapActivity extends AppCompatActivity implements RxMapListener {
    
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1001;

    private final String TAG = "MapActivityTAG";
    private RxMapAmapView rxMapAmapView;
    private ImageView btnBack;
    private TextView tvAltitude, tvVerticalSpeed, tvHorizontalSpeed, tvAngle;
    // GPS定位（只定位一次）
    private LocationListener singleLocationListener;
    /**
     * Set while a single location request is outstanding so getLocalLatlng does not stack
     * requests; cleared by a fix, a disabled provider or a request that throws.
     */
    private boolean isLocationRequested = false;


    private ImageView videoMapDownload,videoMapFine,videoMapMode;
    private RadioGroup videoMapModeRg;
    /**
     * Kept so a second tap on the download button does not open another range dialog while this
     * one is showing.
     */
    private DownloadFlyZoneDialog mFlyZoneDialog;



    //检测本地禁飞区数据
    private void initNoflyZone(){
        // An empty shared airport list is taken to mean nothing is loaded yet, so the airports and
        // the saved zone file are parsed once; otherwise the already loaded zones are just drawn.
        if(AppFlyzoneSettingsUtil.getInstance().mAirportModelArrayList.size() == 0){
            // Parsing runs off the main thread, and the redraw is posted back through mHandler
            // because views may only be touched on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppFlyzoneSettingsUtil.getInstance().parseLocalAirport(getApplicationContext());
                    // The same rx_area.txt is read with the bean type matching the current
                    // FROM_ALTITUDEANGEL setting; a null result skips parsing, but the redraw
                    // below still runs.
                    if(AppFlyzoneSettingsUtil.FROM_ALTITUDEANGEL){
                        RxFlyMapDataBean mapDataBean = FileUtil.readTxtToJsonReader(PathUtil.VERSION_PATH + "/rx_area.txt", RxFlyMapDataBean.class);
                        if(mapDataBean != null){
                            AppFlyzoneSettingsUtil.getInstance().parseLocalAreaZoneData(mapDataBean);
                        }
                    }else{
                        FlyMapOpenaipDataBean mapDataBean = FileUtil.readTxtToJsonReader(PathUtil.VERSION_PATH + "/rx_area.txt", FlyMapOpenaipDataBean.class);
                        if(mapDataBean != null){
                            AppFlyzoneSettingsUtil.getInstance().parseLocalAreaZoneData_openaip(mapDataBean);
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rxMapAmapView.refreshAreaZoneData();
                        }
                    });
                }
            }).start();
        }else{
            rxMapAmapView.refreshAreaZoneData();
        }


    }



    /**
     * Created on the main thread with no explicit Looper, so every message, including those sent
     * from worker and download threads, is handled on the main thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 2609 closes the progress dialog; 2610 is received and ignored.
            if(2609 == msg.what){
                dismissDownloadDialog();
            }else if(2610 == msg.what){

            }else if(2607 == msg.what){
                // 2607 carries one parsed zone bean in msg.obj; merging it runs on a new thread,
                // which then reschedules 2608.
                if(AppFlyzoneSettingsUtil.FROM_ALTITUDEANGEL){
                    RxFlyMapDataBean mMapDataBean = (RxFlyMapDataBean) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // In this branch the draw flag and the save timer are set even when
                            // the bean is null.
                            if(mMapDataBean != null){
                                AppFlyzoneSettingsUtil.getInstance().addAreaZoneData(mMapDataBean);
                            }
                            //防止频繁刷新
                            AppFlyzoneSettingsUtil.getInstance().shouldDrawFlyZone = true;
                            // Removing any pending 2608 before posting a new one debounces saving:
                            // batches arriving at 0 s, 1 s and 1.5 s produce one save and redraw
                            // at 3.5 s.
                            mHandler.removeMessages(2608);
                            mHandler.sendEmptyMessageDelayed(2608,2000);
                        }
                    }).start();
                }else{
                    FlyMapOpenaipDataBean mMapDataBeanList = (FlyMapOpenaipDataBean) msg.obj;
                    //开启子线程处理区域数据 避免阻塞主线程
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Here a null bean does nothing at all: no flag and no timer.
                            if(mMapDataBeanList != null){
                                AppFlyzoneSettingsUtil.getInstance().addAreaZoneData_openaip(mMapDataBeanList);
                                //防止频繁刷新
                                AppFlyzoneSettingsUtil.getInstance().shouldDrawFlyZone = true;
                                mHandler.removeMessages(2608);
                                mHandler.sendEmptyMessageDelayed(2608,2000);
                            }
                        }
                    }).start();
                }

            }else if(2608 == msg.what){
                // Each time 2608 fires the merged zones are saved on the main thread; the redraw
                // is gated by the flag that workers set after merging.
                AppFlyzoneSettingsUtil.getInstance().saveAreaZoneData();
                // The zones that arrived since the last save are drawn once, after it.
                if(AppFlyzoneSettingsUtil.getInstance().shouldDrawFlyZone){
                    AppFlyzoneSettingsUtil.getInstance().shouldDrawFlyZone = false;
                    rxMapAmapView.refreshAreaZoneData();
                }
            }
            // Returning false lets the Handler's own handleMessage run too, which does nothing
            // because it is not overridden.
            return false;
        }
    });



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Order matters: views must be found before initMap uses rxMapAmapView, and initNoflyZone
        // redraws zones on that initialised map view.
        initViews();
        initMap(savedInstanceState);
        checkLocationPermission();
        initNoflyZone();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        rxMapAmapView = findViewById(R.id.rxmap_amap);
        // 顶部信息
        btnBack = findViewById(R.id.con_backc);
        tvAltitude = findViewById(R.id.tv_altitude_value);
        tvVerticalSpeed = findViewById(R.id.tv_vertical_speed_value);
        tvHorizontalSpeed = findViewById(R.id.tv_horizontal_speed_value);
        tvAngle = findViewById(R.id.tv_angle_value);

        // 设置控制按钮
        btnBack.setOnClickListener(v -> finish());

        // 视频控制按钮
        videoMapDownload = findViewById(R.id.video_map_download);
        videoMapFine = findViewById(R.id.video_map_fine);
        videoMapMode = findViewById(R.id.video_map_mode);
        videoMapModeRg = findViewById(R.id.video_map_mode_rg);

        // Opens the range dialog only; the download itself starts when that dialog is confirmed.
        videoMapDownload.setOnClickListener(v -> {
            showDownloadFlyZoneDialog();
        });

        videoMapFine.setOnClickListener(v->{
            rxMapAmapView.animateMapStatus(true);
        });

        videoMapMode.setOnClickListener(v->{
            // The mode button only toggles the radio group's visibility; the map type changes
            // through the group's checked-change listener below.
            if(videoMapModeRg.getVisibility() == View.VISIBLE){
                videoMapModeRg.setVisibility(View.GONE);
            }else {
                videoMapModeRg.setVisibility(View.VISIBLE);
            }
        });

        // 添加地图类型切换
        videoMapModeRg.setOnCheckedChangeListener((group, checkedId) -> {
            int mapType;
            // Radio ids map to map types 1, 2 and 3; any other id, such as -1 when the group's
            // check is cleared, returns without touching the map.
            if (checkedId == R.id.map_mode_0) {
                mapType = 1;
            } else if (checkedId == R.id.map_mode_1) {
                mapType = 2;
            } else if (checkedId == R.id.map_mode_2) {
                mapType = 3;
            } else {
                return;
            }
            rxMapAmapView.setMapType(mapType);
        });

        // 初始化飞行数据显示
        updateFlightData(0,0,0,0);
    }


    /**
     * 初始化高德地图
     */
    private void initMap(Bundle savedInstanceState) {
        // Passes the saved state through to the map view and registers this activity as its
        // RxMapListener.
        rxMapAmapView.initView(savedInstanceState,this);
        // 启用定位监听
        rxMapAmapView.enableMyLocation();
    }

    /**
     * 检查并请求定位权限
     */
    private void checkLocationPermission() {
        // Only fine location is checked here; if it is missing, fine and coarse are both requested
        // and the outcome arrives in onRequestPermissionsResult, otherwise the fix is requested at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        } else {
            rxMapAmapView.enableMyLocation();
            getLocalLatlng();
        }
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty result array means the request was interrupted and is treated like a
            // denial. A grant of either entry, fine or coarse location, is enough.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                rxMapAmapView.enableMyLocation();
                getLocalLatlng();
            } else {
                ToastUtils.show("需要定位权限才能显示当前位置");
            }
        }
    }

    /**
     * 更新飞行数据显示
     */
    public void updateFlightData(double altitude, double verticalSpeed, double horizontalSpeed, double angle) {
        // Each value is formatted through a string resource with a format argument, so the
        // resource's pattern decides how the double is shown.
        tvAltitude.setText(getString(R.string.altitude_label, altitude));
        tvVerticalSpeed.setText(getString(R.string.vertical_speed_label, verticalSpeed));
        tvHorizontalSpeed.setText(getString(R.string.horizontal_speed_label, horizontalSpeed));
        tvAngle.setText(getString(R.string.angle_label, angle));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rxMapAmapView != null) {
            // Lifecycle events are forwarded so the map view's resume, pause, destroy and
            // save-state follow the activity's.
            rxMapAmapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rxMapAmapView != null) {
            rxMapAmapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Besides the map view, any single location request still pending is cancelled so its
        // listener does not fire after destroy.
        super.onDestroy();
        if (rxMapAmapView != null) {
            rxMapAmapView.onDestroy();
        }
        //停止定位
        removeSingleUpdate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rxMapAmapView != null) {
            rxMapAmapView.onSaveInstanceState(outState);
        }
    }

    // ==================== RxMapListener 回调实现 ====================

    @Override
    public boolean onLocationChanged(double latitude, double longitude) {
        // The map callbacks are accepted but unused here: each returns false or does nothing.
        return false;
    }

    @Override
    public boolean onAddrChanged(String address, int type) {
        return false;
    }

    @Override
    public boolean onRxMakerClick(int type) {
        return false;
    }

    @Override
    public void onDirectionChanged(float direction) {
    }

    @Override
    public boolean onRxMapTouch() {
        return false;
    }




    /**
     * 获取当前经纬度（单次定位）
     */
    public void getLocalLatlng() {
        // Guards against overlapping requests; a second call while one is pending only logs.
        if (isLocationRequested) {
            Dbug.w(TAG, "已有定位请求正在进行");
            return;
        }

        // 权限检查
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Dbug.e(TAG, "缺少定位权限");
            return;
        }

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;

        // 选择可用的 Provider
        String provider = null;
        // GPS is preferred and network is the fallback; with neither enabled no request is made
        // and the flag stays false.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            Dbug.w(TAG, "GPS 和网络定位均不可用");
            return;
        }

        // Set only after every early return, so a failed check never leaves the flag stuck.
        isLocationRequested = true;

        // 创建监听器
        singleLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                isLocationRequested = false;
                // The listener removes itself on first delivery, making the request one-shot even
                // if the provider sends more.
                removeSingleUpdate(); // 拿到一次后立即移除

                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    // 存储到 MainApplication（全局）
                    MainApplication.getApplication().mLocation = location;
                    Dbug.i(TAG, String.format("获取位置成功: lat=%.6f, lon=%.6f, accuracy=%.2f", lat, lng, location.getAccuracy()));
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Dbug.e(TAG, "onStatusChanged："+provider);
            }


            @Override
            public void onProviderEnabled(String provider) {
                Dbug.e(TAG, "onProviderEnabled："+provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Losing the provider ends the request; the flag is cleared so the next call can
                // try again, possibly on the other provider.
                isLocationRequested = false;
                removeSingleUpdate(); // 确保清理
            }
        };

        // 请求单次定位
        try {
            // Callbacks run on the main looper, so the listener touches fields on the same thread
            // as the rest of the activity.
            lm.requestSingleUpdate(provider, singleLocationListener, getMainLooper());
        } catch (Exception e) {
            // If the request throws, the flag is reset so later calls are not blocked.
            isLocationRequested = false;
            Dbug.e(TAG, "请求单次定位失败：" + e.getMessage());
        }
    }

    /**
     * 清理监听器（防止内存泄漏）
     */
    private void removeSingleUpdate() {
        // Does nothing before the first request has created a listener; any exception from the
        // manager is logged rather than thrown.
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm != null && singleLocationListener != null) {
            try {
                lm.removeUpdates(singleLocationListener);
            } catch (Exception e) {
                Dbug.e(TAG, "移除定位监听器失败：" + e.getMessage());
            }
        }
    }





    /**
     * Progress dialog for the zone download; null when none has been shown or after it is
     * dismissed.
     */
    private NotifyDialog mDownloadDialog;
    //下载区域数量
    private int mFlyZoneNum = 0;
    /**
     * 显示下载页
     */
    private void showDownloadDialog(int type) {
        // A dialog already showing is reused, so starting another download keeps the same dialog
        // and its progress.
        if (mDownloadDialog == null || !mDownloadDialog.isShowing()) {
            mDownloadDialog = NotifyDialog.newInstance(type, 2,R.string.downloading_tip);
            if (mDownloadDialog != null) {
                // Not cancelable, so it closes only through dismissDownloadDialog, reached by
                // message 2609.
                mDownloadDialog.setCancelable(false);
                mDownloadDialog.show(getSupportFragmentManager(), "DownloadDialog");
            }
        }
    }


    /**
     * 下载完成，取消下载页
     */
    private void dismissDownloadDialog() {
        if (mDownloadDialog != null) {
            if (mDownloadDialog.isShowing()) {
                mDownloadDialog.dismiss();
            }
            // Cleared so the next showDownloadDialog builds a fresh dialog.
            mDownloadDialog = null;
        }
        mHandler.removeMessages(261);
    }


    //下载范围弹窗
    private void showDownloadFlyZoneDialog(){
        // Ignores the tap while the range dialog is already up.
        if(mFlyZoneDialog != null && mFlyZoneDialog.isShowing()) return;
        mFlyZoneDialog = new DownloadFlyZoneDialog(new OnClickStateListener() {
            @Override
            public void onConfirm() {
                // The counter restarts per confirmed download and grows by one on each success or
                // failure callback.
                mFlyZoneNum = 0;
                OperationListener operationListener = new OperationListener() {
                    @Override
                    public void onProgress(int progress) {
                        // Progress is dropped when no progress dialog is showing; at 100 the close
                        // is scheduled 2 s later, and any later callback that reschedules 2609
                        // pushes it back again.
                        if(mDownloadDialog != null && mDownloadDialog.isShowing()){
                            mDownloadDialog.setProgress(progress);
                            if(progress == 100 ){
                                mHandler.sendEmptyMessageDelayed(2610,10);
                                mHandler.removeMessages(2609);
                                // 下载完成，延时关闭弹窗
                                mHandler.sendEmptyMessageDelayed(2609,2000);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String msg) {
                        mFlyZoneNum++;
                        // 解析下载的区域数据
                        try {
                        // An IllegalStateException or JSON syntax error while parsing is dropped, so the close timer
                        // below still runs.
                        if(AppFlyzoneSettingsUtil.FROM_ALTITUDEANGEL){
                            // msg is used as a file path: the downloaded file is parsed with the
                            // bean type matching FROM_ALTITUDEANGEL and handed to mHandler as
                            // 2607, which merges it.
                            RxFlyMapDataBean mapDataBean = FileUtil.readTxtToJsonReader(msg, RxFlyMapDataBean.class);
                            if(mapDataBean != null && mHandler != null){
                                mHandler.sendMessage(mHandler.obtainMessage(2607,mapDataBean));
                            }
                        }else{
                            // The other format is read into a string and decoded with Gson; a null
                            // result sends nothing.
                            String s = FileUtil.readTxtToJson(msg,false);
                            Gson gson = new Gson();
                            FlyMapOpenaipDataBean mapDataBean= gson.fromJson(s, new TypeToken<FlyMapOpenaipDataBean>(){}.getType());
                            if(mapDataBean != null && mHandler != null){
                                mHandler.sendMessage(mHandler.obtainMessage(2607,mapDataBean));
                            }
                        }
                        }catch (IllegalStateException | JsonSyntaxException stateException){

                        }

                        // 下载完成，延时关闭弹窗
                        mHandler.removeMessages(2609);
                        // Every outcome, success, failure or cancel, restarts the same 2-second
                        // close timer, so the dialog closes 2 s after the last callback.
                        mHandler.sendEmptyMessageDelayed(2609,2000);
                    }

                    @Override
                    public void onFailure(String msg) {
                        // 下载错误
                        mFlyZoneNum++;
                        ToastUtils.show(R.string.savefail);
                        mHandler.removeMessages(2609);
                        mHandler.sendEmptyMessageDelayed(2609,2000);
                    }

                    @Override
                    public void onCancelled() {
                        mHandler.removeMessages(2609);
                        mHandler.sendEmptyMessageDelayed(2609,2000);
                    }
                };
                //下载区域
                Location location = MainApplication.getApplication().mLocation;
                if(location != null){
                    RxLngLat currentPos = new RxLngLat(location.getLatitude(),location.getLongitude());
                    // A fix at exactly 0,0 is reported with the failure toast, but the download
                    // still starts with that position.
                    if(currentPos.getLat() == 0 && currentPos.getLng() == 0){
                        ToastUtils.show(R.string.msg_mapgps_fail);
                    }
                    if(AppFlyzoneSettingsUtil.FROM_ALTITUDEANGEL){
                        // This downloader is given no position; only FlyZoneDownloadAip below
                        // receives the current coordinates.
                        FlyZoneDownload flyZoneDownload = new FlyZoneDownload();
                        flyZoneDownload.setOperationListener(operationListener);
                        flyZoneDownload.start();
                    }else{
                        FlyZoneDownloadAip flyZoneDownloadAip = new FlyZoneDownloadAip();
                        flyZoneDownloadAip.setOperationListener(operationListener);
                        flyZoneDownloadAip.setPosition(currentPos.getLat(),currentPos.getLng());
                        flyZoneDownloadAip.start();
                    }

                    // 显示下载进度弹窗
                    showDownloadDialog(R.string.downloading_tip);
                }else{
                    // Without any stored fix nothing is downloaded and no progress dialog appears;
                    // getLocalLatlng must have delivered a location first.
                    ToastUtils.show(R.string.msg_mapgps_fail);
                }

            }

            @Override
            public void onCancel() {

            }
        });
        // The range dialog drives the rest: onConfirm starts the download, while onCancel does
        // nothing.
        mFlyZoneDialog.show(getSupportFragmentManager(),"DownloadFlyZoneDialog");
    }

}
