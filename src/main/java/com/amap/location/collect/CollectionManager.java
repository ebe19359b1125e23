/*
 * Runs location-driven data collection on a dedicated handler thread created by start2. Once that
 * thread's looper is ready, it starts the uploader, creates the message handler and loads hot-area
 * settings from cloud config. Then, depending on the screen state and a silent switch, it starts a
 * LocationScanner whose callbacks feed collectLocation. Each location first tries a fingerprint
 * collection through ScanEngine, whose interval is tuned by hot area, road class and the iod
 * value. When that fails it falls back to the TrackCollector, and each packet is gzip-compressed,
 * given an encoded header and handed to the DataUploader. Stopping goes through message 1 on the
 * same handler, with a lock and flag covering stop requests made before the handler exists.
 */
package com.amap.location.collect;

import com.amap.location.collect.collector.ScanEngine;
import com.amap.location.collect.collector.TrackCollector;
import com.amap.location.collect.data.CollectionConstants;
import com.amap.location.collect.data.CollectionPacket;
import com.amap.location.collect.state.StateReset;
import com.amap.location.collect.hotarea.HotAreaChecker;
import com.amap.location.collect.upload.DataUploader;
import com.amap.location.collect.codec.PacketEncoder;
import com.amap.location.collect.scan.LocationScanner;
import com.amap.location.support.AmapContext;
import com.amap.location.support.app.GlobalStorageSync;
import com.amap.location.support.app.MessageCenter;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapHandlerThread;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.handler.OnHandleMessage;
import com.amap.location.support.handler.OnLooperPrepared;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.PhoneStatListener;
import com.amap.location.support.uptunnel.UpTunnel;
import com.amap.location.support.util.CloudSdkUtils;
import com.amap.location.support.util.GZipUtils;
import com.amap.location.support.util.TextUtils;
import com.amap.location.type.location.LocationMatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 采集控制的主逻辑，采集工作在独立的 collection 线程中执行
 */
public class CollectionManager {

    private CollectionSettings settings;

    private DataUploader uploader;
    private LocationScanner locationScanner;
    private TrackCollector trackCollector;
    private AmapHandlerThread handlerThread;
    /**
     * Volatile because it is assigned inside the looper callback yet checked by requestStop,
     * getCurrentPacket and handlePacket; null until that callback runs.
     */
    private volatile AmapHandler handler;
    private AmapLooper looper;
    private HotAreaChecker hotAreaChecker;

    /**
     * Set when requestStop runs before the handler exists; read and cleared only under lock, in
     * the looper callback, which then sends message 1 itself.
     */
    private boolean pendingStop = false;
    private final Object lock = new Object();

    /**
     * Only message 1 is handled; any other code falls through the switch and is ignored.
     */
    class MessageHandler implements OnHandleMessage {
        @Override
        public void handleMessage(int what, int arg1, int arg2, Object obj) {
            switch (what) {
                // 消息 1：停止采集并退出采集线程
                case 1:
                    // Removing the screen listener first keeps later screen-on events from calling
                    // startScan again after scanning has stopped.
                    AmapContext.getSignalManager().getPhoneStat().removeStatusListener(
                            phoneStatListener);
                    stopScan();
                    // Clears everything queued on the collection handler so pending work does not
                    // run during shutdown; the quit task is posted after this clear, so it
                    // survives it.
                    handler.removeCallbacksAndMessages(null);
                    if (uploader != null) {
                        uploader.stop();
                    }
                    // Quitting is posted rather than done inline so the looper first finishes this
                    // message and anything queued after the clear before it exits.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                handlerThread.quitThread();
                            } catch (Throwable e) {
                                ALLog.e("CollectionManager", e);
                            }
                        }
                    });
                    break;
            }
        }
    }


    /**
     * Locations go to collectLocation; satellite updates reach the track collector only once it
     * exists, which happens on the first track collection.
     */
    private LocationScanner.LocationListener scanCallback = new LocationScanner.LocationListener() {

        @Override
        public void onLocationChanged(AmapLocation location, ScanEngine.CollectionRequest request) {
            collectLocation(location, request);
        }

        @Override
        public void onSatelliteChanged(int mask, float azimuth, List<AmapSatellite> satellites) {
            if (trackCollector != null) {
                trackCollector.onSatelliteChanged(mask, azimuth, satellites);
            }
        }
    };

    /**
     * Subscribes to action 32 only and ignores any other action passed to onChange; each change
     * reads the current screen state and starts or stops scanning, but only while the master
     * setting is enabled.
     */
    private PhoneStatListener phoneStatListener = new PhoneStatListener() {
        @Override
        public long getAction() {
            return 32L;
        }

        @Override
        public void onChange(long action, JSONObject extra) {
            if (action == getAction()) {
                boolean isScreenOn = AmapContext.getSignalManager().getPhoneStat().isScreenOn();
                if (isScreenOn) {
                    if (settings.isEnabled()) {
                        startScan();
                    }
                } else {
                    if (settings.isEnabled()) {
                        stopScan();
                    }
                }
            }
        }
    };


    /**
     * Only stores the settings; no thread, handler or scanner exists until start2 runs.
     */
    public CollectionManager(CollectionSettings settings) {
        this.settings = settings;
    }

    /**
     * 从配置中获取热区配置的具体内容
     */
    private void loadHotAreaConfig() {
        try {
            // Reads the hot_area object from cloud config "c"; when it is missing nothing changes,
            // and when enable is false only the switch is written.
            JSONObject cloudConfig = AmapCloudManager.getInstance().getCloud(
                    "c", new JSONObject());
            JSONObject hotAreaConfig = cloudConfig.optJSONObject("hot_area");
            if (hotAreaConfig != null) {
                boolean enabled = hotAreaConfig.optBoolean("enable", false);
                CollectionSettings.HotAreaConfig.setEnabled(enabled);
                if (enabled) {
                    String urlPrefix = hotAreaConfig.optString(
                            "url_prefix", "https://aloc-gnss-eph.amap.com/collect-hot-grid");
                    CollectionSettings.HotAreaConfig.setUrlPrefix(urlPrefix);
                    String sceneDist = hotAreaConfig.optString("scene_dist", "");
                    if (!TextUtils.isEmpty(sceneDist)) {
                        CollectionSettings.HotAreaConfig.setSceneDist(sceneDist.split(";"));
                    }
                    // Keys 0 to 10 all start at intervals[0]. road_dist holds "class,value" pairs
                    // split by semicolons, so "3,5;7,2" sets class 3 to 5 and class 7 to 2. The
                    // map, defaults included, is stored only when road_dist is non-empty.
                    Map<Integer, Integer> roadDist = new HashMap<Integer, Integer>();
                    for (int i = 0; i <= 10; i++) {
                        roadDist.put(i, CollectionSettings.HotAreaConfig.getIntervals()[0]);
                    }
                    String distArray = hotAreaConfig.optString("road_dist", "");
                    if (!TextUtils.isEmpty(distArray)) {
                        String[] distItemArray = distArray.split(";");
                        if (distItemArray.length > 0) {
                            for (String dist : distItemArray) {
                                String[] distItem = dist.split(",");
                                // Entries without exactly two parts are skipped, but a non-numeric
                                // part throws NumberFormatException; the outer catch logs it, and
                                // road_dist and model_timeout are then left unset.
                                if (distItem.length == 2) {
                                    roadDist.put(
                                            Integer.parseInt(distItem[0]),
                                            Integer.parseInt(distItem[1]));
                                }
                            }
                        }
                        CollectionSettings.HotAreaConfig.setRoadDist(roadDist);
                    }
                    CollectionSettings.HotAreaConfig.setModelTimeout(hotAreaConfig.optInt("model_timeout", 168));
                }
            }
        } catch (Exception e) {
            ALLog.e("CollectionManager", e);
        }
    }

    /**
     * fps和轨迹采集至少打开一个才能真正的启动采集
     */
    private boolean isCollectionEnabled() {
        ALLog.i("CollectionManager", "fps open:" + settings.getFpsSettings().isEnabled()
                + " track open:" + settings.getTrackSettings().isEnabled());
        // start2 returns before creating any thread when both fps and track collection are off.
        if (settings.getFpsSettings().isEnabled() || settings.getTrackSettings().isEnabled()) {
            return true;
        }
        return false;
    }

    private void startScan() {
        if (scanCallback == null) {
            return;
        }
        try {
            // The scanner is built lazily on the collection looper and reused; stopScan drops it,
            // so each start after a stop builds a new one.
            if (locationScanner == null) {
                locationScanner = new LocationScanner(settings.getFpsSettings(), scanCallback,
                        looper);
            }
            locationScanner.start();
        } catch (Throwable e) {
            ALLog.e("CollectionManager", e);
        }
    }

    private void stopScan() {
        try {
            if (scanCallback != null && locationScanner != null) {
                // Pause, release and drop the reference so the next startScan builds a fresh
                // scanner; StateReset.reset runs only when a scanner was actually stopped.
                locationScanner.pause();
                locationScanner.release();
                locationScanner = null;
                StateReset.reset();
            }
        } catch (Throwable e) {
            ALLog.e("CollectionManager", e);
        }
    }

    /**
     * 请求停止采集；采集线程的 handler 尚未就绪时先记下，待就绪后再发送
     */
    void requestStop() {
        // The same lock guards handler creation, so a stop is either sent now or recorded and
        // replayed by the looper callback; it cannot slip between the null check and the
        // assignment.
        synchronized (lock) {
            if (handler != null) {
                handler.sendMessage(1);
            } else {
                pendingStop = true;
            }
        }
    }

    CollectionPacket getCurrentPacket() {
        // Returns null until the collection thread has created both the uploader and the handler.
        if (handler == null || uploader == null) {
            return null;
        }
        return uploader.getCurrentPacket();
    }

    /**
     * 根据是否处于热区、道路等级和 iod 调整采集间隔
     */
    private void adjustInterval(AmapLocation loc) {
        if (loc == null) {
            return;
        }
        try {
            // The interval is BASE_INTERVAL divided by a divisor: in a hot area, the road_dist
            // value for the road class, else intervals[1]; outside one, intervals[3] when the iod
            // value is 2, else intervals[2]. The 1.0 factor keeps the division in floating point,
            // so if BASE_INTERVAL were 10 and the divisor 4, the result would be 2.5, not 2.
            int fixType = MessageCenter.getIod();
            LocationMatch locationMatch = MessageCenter.getLastLocationMatch();
            // Without a road match the class is -10, which the default keys 0 to 10 do not
            // include, so in a hot area it uses intervals[1] unless road_dist lists -10.
            byte roadClass = locationMatch != null ? locationMatch.getRoadClass() : -10;
            boolean isWithiHotArea = hotAreaChecker != null ? hotAreaChecker.isInHotArea(loc) : false;
            if (isWithiHotArea) {
                Map<Integer, Integer> distMap = CollectionSettings.HotAreaConfig.getRoadDist();
                // The int cast matters: a byte key would box to Byte and never equal the Integer
                // keys of the map.
                if (distMap != null && distMap.containsKey((int) roadClass)) {
                    CollectionSettings.HotAreaConfig.setInterval((1.0 * CollectionConstants.BASE_INTERVAL) /
                            distMap.get((int) roadClass));
                } else {
                    CollectionSettings.HotAreaConfig.setInterval(
                            (1.0 * CollectionConstants.BASE_INTERVAL) /
                                    CollectionSettings.HotAreaConfig.getIntervals()[1]);
                }
            } else {
                if (fixType == 2) {
                    CollectionSettings.HotAreaConfig.setInterval((1.0 * CollectionConstants.BASE_INTERVAL) /
                            CollectionSettings.HotAreaConfig.getIntervals()[3]);
                } else {
                    CollectionSettings.HotAreaConfig.setInterval(
                            (1.0 * CollectionConstants.BASE_INTERVAL) /
                                    CollectionSettings.HotAreaConfig.getIntervals()[2]);
                }
            }
        } catch (Throwable e) {
            ALLog.e("CollectionManager", e);
        }
    }

    /**
     * 采集指纹数据，压缩编码后交给上传器
     */
    private boolean collectAndUpload(ScanEngine.CollectionRequest request) throws Exception {
        // Returns false, without compressing or counting, when ScanEngine yields no packet or no
        // uploader exists; true only after the packet reaches the uploader.
        CollectionPacket packet = ScanEngine.getInstance().collect(request);
        if (packet == null) {
            return false;
        }
        if (null == uploader) {
            return false;
        }
        byte[] zipData = GZipUtils.compress(packet.getData());
        // The header is encoded from the package name and the compressed bytes, so compression
        // must come first.
        byte[] header = PacketEncoder.encode(HeaderConfig.getPackageName(), zipData);
        packet.setHeader(header);
        uploader.upload(packet);

        // Counters are updated only after an upload call; the second one is added only when
        // MessageCenter.onForeground returns false.
        if (HeaderConfig.getProductId() == 8) {
            CloudSdkUtils.addCount("fps_collect");
        }
        UpTunnel.addCount(100755);
        if (!MessageCenter.onForeground()) {
            UpTunnel.addCount(100756);
        }
        return true;
    }

    /**
     * 处理一次定位回调：先尝试指纹采集，未采集成功时再做轨迹采集
     */
    private void collectLocation(AmapLocation location, ScanEngine.CollectionRequest request) {
        try {
            // Stays false when fps is off, the location is filtered out or nothing is collected,
            // and that is what lets track collection run below.
            boolean scanSuccess = false;
            if (settings.getFpsSettings().isEnabled()) {
                // 热区开启时按当前位置调整采集间隔
                if (CollectionSettings.HotAreaConfig.isEnabled()) {
                    adjustInterval(location);
                }
                // With filtering off every callback is collected, even one with a null location,
                // because collectAndUpload uses only the request; with filtering on, null
                // locations are dropped.
                if (!CollectionConstants.FILTER_ENABLED) {
                    scanSuccess = collectAndUpload(request);
                } else if (location != null) {
                    boolean acceptable = true;
                    // Rejected: accuracy over 30 with speed, altitude and bearing all exactly 0;
                    // latitude or longitude within 10e-8 (that is, 1e-7) of zero; or accuracy
                    // exactly 0. Accuracy 50 with the other three at 0 is dropped, while accuracy
                    // 50 with speed 1 passes.
                    if (location.getAccuracy() > 30 && location.getSpeed() == 0 &&
                            location.getAltitude() == 0 && location.getBearing() == 0) {
                        acceptable = false;
                    } else if (Math.abs(location.getLatitude()) < 10e-8 ||
                            Math.abs(location.getLongitude()) < 10e-8) {
                        acceptable = false;
                    } else if (location.getAccuracy() == 0) {
                        acceptable = false;
                    }
                    if (acceptable) {
                        scanSuccess = collectAndUpload(request);
                    }
                }
            }

            // Track collection is the fallback; its collector is created on first use and kept for
            // later locations.
            if (settings.getTrackSettings().isEnabled() && !scanSuccess) {
                if (trackCollector == null) {
                    trackCollector = new TrackCollector(settings.getTrackSettings());
                }
                CollectionPacket packet = trackCollector.collect(location);
                if (packet == null || uploader == null) {
                    return;
                }
                // Same compress, header and upload steps as collectAndUpload, without the
                // counters.
                byte[] zipData = GZipUtils.compress(packet.getData());
                byte[] header = PacketEncoder.encode(HeaderConfig.getPackageName(), zipData);
                packet.setHeader(header);
                uploader.upload(packet);
            }
        } catch (Throwable e) {
            // Any failure, including from compression or encoding, is logged here and never
            // propagates into the scanner callback.
            ALLog.e("CollectionManager", e);
        }
    }

    void handlePacket(boolean needCheckLocType, CollectionPacket packet) {
        // Drops packets that arrive before the handler exists or when no uploader exists;
        // needCheckLocType passes to the uploader unchanged.
        if (packet == null || handler == null) {
            return;
        }

        if (null == uploader) {
            return;
        }
        uploader.upload(needCheckLocType, packet);
    }

    public void onResume() {
        // Runs on the caller's thread and, unlike the screen listener and start2, checks neither
        // settings.isEnabled nor sp_silent_switch.
        startScan();
        if (uploader != null) {
            uploader.onResume();
        }
    }

    public void onPause() {
        stopScan();
        if (uploader != null) {
            uploader.onPause();
        }
    }

    public void start2() {
        // All setup happens in the looper-prepared callback below; start2 itself only creates and
        // starts the thread named collection.
        if (!isCollectionEnabled()) {
            return;
        }
        handlerThread = AmapContext.getHandlerThreadManager().createHandlerThread(
                "collection", 0
                , new OnLooperPrepared() {

                    @Override
                    public void onAmapLooperPrepared(AmapLooper looper) {
                        try {
                            CollectionManager.this.looper = looper;
                            // The uploader starts before the handler is published, so code that
                            // checks the handler never finds one without a started uploader.
                            if (uploader == null) {
                                uploader = new DataUploader(CollectionManager.this.looper, settings);
                            }
                            uploader.start();
                            synchronized (lock) {
                                handler = AmapContext.getHandlerThreadManager().createHandler(
                                        CollectionManager.this.looper, new MessageHandler());
                                // Replays a stop requested before the handler existed; the message
                                // goes through the handler, while the setup below continues in
                                // this callback.
                                if (pendingStop) {
                                    pendingStop = false;
                                    handler.sendMessage(1);
                                }
                            }
                            // 热区开关打开时才创建热区判断
                            loadHotAreaConfig();
                            // The checker exists only when the config just loaded enables hot
                            // areas; without it adjustInterval treats every location as outside a
                            // hot area.
                            if (CollectionSettings.HotAreaConfig.isEnabled()) {
                                hotAreaChecker = new HotAreaChecker(CollectionManager.this
                                        .looper);
                            }
                            // With the master switch on, scanning follows the screen: the listener
                            // is registered on this looper, and if the screen is off setup ends
                            // here and a later screen-on event starts scanning without checking
                            // sp_silent_switch.
                            if (settings.isEnabled()) {
                                AmapContext.getSignalManager().getPhoneStat().addStatusListener(
                                        phoneStatListener, CollectionManager.this.looper);

                                if (!AmapContext.getSignalManager().getPhoneStat().isScreenOn()) {
                                    return;
                                }
                            }

                            // Reached with the screen on or the master switch off; scanning starts
                            // now unless sp_silent_switch is true.
                            if (!GlobalStorageSync.getBoolean(
                                    "sp_silent_switch", false)) {
                                startScan();
                            }
                        } catch (Throwable e) {
                            ALLog.e("CollectionManager", e);
                        }
                    }
                });
        // Started only after handlerThread is assigned, so the quit task posted by message 1
        // always finds it set.
        handlerThread.start();
    }

}
