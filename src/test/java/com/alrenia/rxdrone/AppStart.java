package com.alrenia.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.Util.net.CloudAddress;
import com.Util.net.DeviceAddress;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import cloud.Cloud;
import drone.Drone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric as the phone would. It launches the launcher intent
 * and plays the system's part: hands the splash screen over, starts the activities the app asks
 * for (and brings the one below back when the top one finishes), answers runtime-permission
 * requests as a user who allows them, delivers the network callbacks the app registers, and shows
 * the pictures the app posts to its video view as the compositor would (Compositor).
 * With -Dstart.device=dv|qz|stream it starts the drone stand-in (drone.Drone) on 127.0.0.2, points the
 * app's device address setting there and makes the phone joined to that drone's Wi-Fi.
 * With -Dstart.cloud[=DIR] or a drone it starts the cloud stand-in (cloud.Cloud, data files of DIR
 * over its defaults) on 127.0.0.3, points the app's cloud address setting there and gives the
 * phone mobile data; Browser plays the browser engine for the pages the app loads from it, and
 * -Dstart.pick=FILE answers the system's document picker with that file.
 * With -Dstart.device=ble it starts the Bluetooth camera stand-in (drone.BleCamera) behind the
 * phone's Bluetooth (BluetoothRadio), with the phone's Wi-Fi off; it allows the app's request to
 * turn Bluetooth on (with or without a camera).
 * Steps (-Dstart.taps, comma separated): a view id name taps it ("name:N" taps the N-th link of a
 * text view, "name@N" the N-th view with that id), "back", "wait:S" (S seconds of real time with the main looper running), "launcher"
 * (the launcher intent again), "drone:WORD" (tells the drone stand-in, e.g. drone:drop),
 * "drag:VIEW:x1,y1:x2,y2" (a finger presses on the view at x1,y1, fractions of its size, moves to
 * x2,y2, holds a second and lifts), "tilt:x,y,z" (the gravity sensor reads that for a second),
 * "rotate:land" / "rotate:port" (the user turns the phone; the screen follows where the activity
 * leaves its orientation to the sensor), "cloud:WORD" (tells the cloud stand-in, e.g. cloud:corrupt), "touch:NAME"
 * (a finger goes down and up on the view, for controls that listen to touches rather than clicks),
 * "NAME*N" (taps the view N times in quick succession), "text:NAME=TEXT" (types TEXT into the field),
 * "crash" (an uncaught exception on an app thread, as a fault would throw; the phone's handler below
 * Bugly's prints it, and "launcher" starts the app again; once a run: Bugly ends the process on a
 * second crash).
 * With -Dstart.location=lat,lng the phone's GPS reports that fix; after each step the start also
 * prints what the app handed the map (MapCalls), since the map's renderer draws no tile here.
 * With -Dstart.media=DIR the photos, videos and songs of DIR are on the phone (media()).
 * After each step it prints the activity, the toasts shown, the URL a WebView was last given,
 * intents that leave the app, and the drone's lines, and writes a PNG of the screen (the dialog on
 * top, if one shows) under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dstart.taps=agreement_checkbox,tv_agree
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final File SCREENS = new File("target/screens");
    static final long BOOT = System.currentTimeMillis();
    static long lastUptime;
    private boolean booted;

    Activity current;
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    int step;
    /** Only the start itself prints its steps and writes screens; tests use the rest of it. */
    boolean record;
    Drone drone;
    BluetoothRadio radio;
    private final Set<Object> answered = new HashSet<>();
    private final Set<String> delivered = new HashSet<>();
    private Network wifi;
    /** The joined Wi-Fi's gateway and the phone's address on it; when the phone joins it again. */
    private String[] wifiAddresses;
    private long rejoin;
    /** The way the user holds the phone (rotate:land, rotate:port); upright at first. */
    boolean heldLandscape;
    private Activity focused;
    Cloud cloud;
    /** The file the user picks when the app opens the system's document picker, or null. */
    File pick;
    private Network cellular;
    private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    private int toastsPrinted;
    private final java.util.List<String> lines = new java.util.ArrayList<>();
    /** The intents that left the app (system pages, browser, share sheet), in order. */
    final java.util.List<Intent> left = new java.util.ArrayList<>();
    private final Map<WebView, String> pages = new java.util.WeakHashMap<>();
    /** The fix the phone reports (-Dstart.location), and when it last did. */
    private double[] fix;
    private long fixTime;
    private boolean mediaStore;

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        record = true;
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        String[] at = System.getProperty("start.location", "").split(",");
        if (at.length == 2) {
            location(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
        }
        if (!System.getProperty("start.media", "").isEmpty()) {
            media(new File(System.getProperty("start.media")));
        }
        String device = System.getProperty("start.device", "");
        String cloudData = System.getProperty("start.cloud");
        if (!device.isEmpty() || cloudData != null) {
            cloud(cloudData == null || cloudData.isEmpty() || "true".equals(cloudData) ? null : new File(cloudData));
        }
        if (System.getProperty("start.pick") != null) {
            pick = new File(System.getProperty("start.pick"));
        }
        if ("ble".equals(device)) {
            bleCamera();
        } else if (!device.isEmpty()) {
            droneWifi(device);
        }
        launch(launcherIntent());
        settle();
        snap("start");
        for (String step : steps(System.getProperty("start.taps", ""))) {
            step(step);
            snap(step);
        }
    }

    /** The end of the app's process: its activities and services are destroyed, the drone stops. */
    @After
    public void end() {
        lastUptime = Math.max(lastUptime, android.os.SystemClock.uptimeMillis());
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> controller = stack.pop();
            if (top && !controller.get().isFinishing()) {
                controller.pause().stop();
            }
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        Compositor.shown = null;
        endProcess();
        if (drone != null) {
            drone.stop();
            System.clearProperty(DeviceAddress.PROPERTY);
        }
        if (cloud != null) {
            cloud.stop();
            System.clearProperty(CloudAddress.PROPERTY);
        }
    }

    /** The steps of a comma separated list; numbers after a comma belong to the step before (drag, tilt). */
    static java.util.List<String> steps(String list) {
        java.util.List<String> steps = new java.util.ArrayList<>();
        for (String part : list.split(",")) {
            part = part.trim();
            if (part.matches("-?[0-9.].*") && !steps.isEmpty()) {
                steps.set(steps.size() - 1, steps.get(steps.size() - 1) + "," + part);
            } else if (!part.isEmpty()) {
                steps.add(part);
            }
        }
        return steps;
    }

    /**
     * What the end of the app's process takes with it. Robolectric runs every test in one class
     * loader, so the next run would meet the app's singletons as this one left them: its sockets
     * and threads are closed and its process-wide objects dropped, as a new process starts without them.
     */
    static void endProcess() {
        com.Util.UDPClientGPS.getInstance().closeGpsUdp();
        com.Util.UDPClientVideo.getInstance().closeUdp();
        com.Util.UDPServerGPS.getInstance().closeUdp();
        com.Util.LiveStreamManager.release();
        com.fh.util.ClientManager.release();
        ReflectionHelpers.setStaticField(com.Util.protocol.ProtocolBase.class, "instance", null);
        ReflectionHelpers.setStaticField(com.Util.protocol.ProtocolBase.class, "currentType", -1);
        ReflectionHelpers.setStaticField(com.Util.UDPClientVideo.class, "udpClientVideo", null);
        ReflectionHelpers.setStaticField(com.Util.UDPServerGPS.class, "udpServerGPS", null);
        ReflectionHelpers.setStaticField(com.fh.util.ProtocolOfQZ.class, "sProtocolOfQZ", null);
        ReflectionHelpers.setStaticField(com.fh.hdutil.AppUtils.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(com.fh.hdutil.AppUtils.class, "lastClickTime_1", 0L);
        com.alrenia.widget.IjkVideoView.isBitmapShow = false;
        // the Bluetooth singletons
        ReflectionHelpers.setStaticField(com.jieli.bluetooth_connect.impl.BluetoothCore.class, "isInit", false);
        for (Class<?> type : new Class<?>[]{com.jieli.bluetooth_connect.impl.BluetoothCore.class,
                com.jieli.bluetooth_connect.impl.BluetoothManager.class, com.jieli.bluetooth_connect.impl.BluetoothBle.class,
                com.jieli.bluetooth_connect.impl.BluetoothDiscovery.class, com.jieli.bluetooth_connect.impl.BluetoothPair.class,
                com.jieli.bluetooth_connect.impl.BluetoothSpp.class, com.Util.ble.BluetoothHelper.class,
                com.Util.ble.WatchManager.class, com.Util.ble.StreamingCtrlManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        com.jieli.jl_rcsp.impl.streaming.StreamingTransferImpl.sInstance = null;
    }

    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** One step of start.taps, then the looper runs until the screen settles. */
    void step(String step) throws Exception {
        if (step.equals("back")) {
            // the dialog on top, if one shows, takes the back key
            Dialog shown = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown = dialog.isShowing() ? dialog : shown;
            }
            if (shown != null) {
                shown.onBackPressed();
            } else {
                current.onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            pump((long) (Double.parseDouble(step.substring(5)) * 1000));
        } else if (step.equals("launcher")) {
            launch(launcherIntent());
        } else if (step.startsWith("drone:")) {
            drone.command(step.substring(6));
        } else if (step.startsWith("drag:")) {
            String[] parts = step.split(":");
            drag(parts[1], point(parts[2]), point(parts[3]));
        } else if (step.startsWith("tilt:")) {
            tilt(point(step.substring(5)));
        } else if (step.startsWith("rotate:")) {
            heldLandscape = step.equals("rotate:land");
        } else if (step.startsWith("text:")) {
            // the user taps into the field and types
            String[] field = step.substring(5).split("=", 2);
            TextView view = top().findViewById(current.getResources().getIdentifier(field[0], "id", current.getPackageName()));
            view.requestFocus();
            view.setText(field.length > 1 ? field[1] : "");
        } else if (step.startsWith("touch:")) {
            touch(step.substring(6));
        } else if (step.matches(".+\\*\\d+")) {
            for (int i = Integer.parseInt(step.substring(step.lastIndexOf('*') + 1)); i > 0; i--) {
                tap(step.substring(0, step.lastIndexOf('*')));
                pump(100);
            }
        } else if (step.equals("crash")) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash step");
            }, "app-worker");
            thread.start();
            thread.join();
        } else if (step.startsWith("cloud:")) {
            cloud.command(step.substring(6));
        } else {
            tap(step);
        }
        settle();
    }

    private static float[] point(String text) {
        String[] values = text.split(",");
        float[] point = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            point[i] = Float.parseFloat(values[i]);
        }
        return point;
    }

    /**
     * A finger on the view with that id: it presses at from, moves to to (fractions of the view's
     * width and height) in half a second, holds there for a second and lifts.
     */
    void drag(String name, float[] from, float[] to) throws Exception {
        View view = find(name);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x0 = at[0] + from[0] * view.getWidth(), y0 = at[1] + from[1] * view.getHeight();
        float x1 = at[0] + to[0] * view.getWidth(), y1 = at[1] + to[1] * view.getHeight();
        long down = android.os.SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            pump(50);
            touch(root, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        pump(1000);
        touch(root, down, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The phone held at an angle: its gravity sensor reads x, y, z (m/s²) for a second. */
    void tilt(float[] gravity) throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(gravity.clone()).setTimestamp(System.nanoTime()).build());
            pump(50);
        }
    }

    /**
     * Starts the drone stand-in of the type ("dv", "qz" or "stream"), points the device address setting at it
     * and joins the phone to its Wi-Fi, as the phone's Wi-Fi settings would.
     */
    void droneWifi(String type) throws Exception {
        String host = System.getProperty("start.drone.host", Drone.DEFAULT_HOST);
        drone = Drone.start(type, host, System.getProperty("start.drone.desc") == null ? null
                : new File(System.getProperty("start.drone.desc")));
        System.setProperty(DeviceAddress.PROPERTY, host);
        String net = "dv".equals(type) ? "192.168.80." : "stream".equals(type) ? "192.168.8." : "192.168.28.";
        joinWifi(drone.ssid(), net + "1", net + "100");
    }

    /**
     * Starts the Bluetooth camera stand-in and puts it behind the phone's Bluetooth (BluetoothRadio);
     * the phone's Wi-Fi is off and its Bluetooth too, until the user allows the app's request.
     */
    void bleCamera() throws Exception {
        drone = Drone.start("ble", "bluetooth", System.getProperty("start.drone.desc") == null ? null
                : new File(System.getProperty("start.drone.desc")));
        radio = new BluetoothRadio((drone.BleCamera) drone);
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
    }

    /**
     * The phone's GPS and network providers are on and report this fix (WGS84), again each second
     * while the start runs, as a GPS does; the map's own AMap location client takes it from there.
     */
    void location(double lat, double lng) {
        fix = new double[]{lat, lng};
        fixTime = System.currentTimeMillis();
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(5);
            location.setTime(fixTime);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /** The phone joined a Wi-Fi network without internet (a drone's access point). */
    void joinWifi(String ssid, String gateway, String phoneIp) throws Exception {
        wifiAddresses = new String[]{gateway, phoneIp};
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(phoneIp));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = intOf(phoneIp);
        dhcp.gateway = intOf(gateway);
        dhcp.netmask = intOf("255.255.255.0");
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        wifi = ShadowNetwork.newInstance(1);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.addNetwork(wifi, networkInfo);
        connectivity.setActiveNetworkInfo(networkInfo);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        connectivity.setNetworkCapabilities(wifi, capabilities);
    }

    /** The phone leaves the Wi-Fi: its network is lost for the callbacks that had it. */
    void leaveWifi() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
        shadowOf(app.getSystemService(ConnectivityManager.class)).removeNetwork(wifi);
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (ConnectivityManager.NetworkCallback callback : new java.util.ArrayList<>(callbacks.keySet())) {
            if (delivered.remove(System.identityHashCode(callback) + "/" + wifi)) {
                callback.onLost(wifi);
            }
        }
        wifi = null;
    }

    /**
     * Starts the cloud stand-in with the data files of dir (null: its defaults), points the cloud
     * address setting at it and gives the phone mobile data, which reaches it.
     */
    void cloud(File dir) throws Exception {
        cloud = Cloud.start(System.getProperty("start.cloud.host", Cloud.DEFAULT_HOST), dir);
        System.setProperty(CloudAddress.PROPERTY, cloud.url());
        mobileData();
    }

    /** The phone's SIM gives it a cellular network with internet, beside any Wi-Fi. */
    void mobileData() {
        ShadowConnectivityManager connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        cellular = ShadowNetwork.newInstance(2);
        connectivity.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        connectivity.setNetworkCapabilities(cellular, capabilities);
    }

    /** WifiManager's form of an IPv4 address: the first octet in the low byte. */
    private static int intOf(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** The phone's media store and media framework (MediaStoreProvider, MediaShadows), once. */
    void mediaStore() {
        if (!mediaStore) {
            mediaStore = true;
            MediaStoreProvider.install();
            MediaShadows.player();
        }
    }

    /**
     * Copies the photos and videos of a folder into the phone's camera folder (DCIM/Camera) and its
     * songs into the music folder, where the phone indexes them (an empty or missing folder is
     * first filled with a few small files made here). The album lists only files named as the
     * app names its own: IMG_*.jpg and REC*.mp4.
     */
    void media(File dir) throws Exception {
        mediaStore();
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            MediaFiles.make(dir);
            files = dir.listFiles();
        }
        Context app = RuntimeEnvironment.getApplication();
        for (File file : files) {
            String name = file.getName().toLowerCase(java.util.Locale.ROOT);
            File to = name.endsWith(".mp3") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (name.matches(".*\\.(jpg|jpeg|png|mp4|mp3)")) {
                to.mkdirs();
                File copy = new File(to, file.getName());
                java.nio.file.Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                MediaStore.scanFile(app.getContentResolver(), copy);
                print("media: " + copy.getAbsolutePath() + " (" + copy.length() + " bytes)");
            }
        }
    }

    void launch(Intent intent) throws Exception {
        mediaStore();
        if (stack.isEmpty() && !booted) {
            // the phone's motion sensors
            SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            // The phone's clock never runs back: each run (test) goes on from where the last one ended.
            booted = true;
            long now = android.os.SystemClock.uptimeMillis();
            long target = Math.max(now + System.currentTimeMillis() - BOOT, lastUptime + 1000);
            ShadowSystemClock.advanceBy(Duration.ofMillis(target - now));
            // a new process: the network clients of an earlier run are gone (they outlive its Application.onTerminate)
            ReflectionHelpers.setStaticField(com.Util.net.NetworkClientHelper.class, "isInitialized", false);
            ReflectionHelpers.setStaticField(com.Util.net.UomRxManager.class, "instance", null);
            ReflectionHelpers.setStaticField(com.Util.net.ActivationUOMManager.class, "instance", null);
            ReflectionHelpers.setStaticField(com.Util.net.UomReporter.class, "instance", null);
            // Bugly reports to a closed port of this machine; below it, the phone's own crash handler.
            com.tencent.bugly.crashreport.CrashReport.setServerUrl("http://127.0.0.1:9/rqd/async");
            // FileProvider keeps the folders of the first app in a static cache: a new phone starts without it
            ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
            if (Thread.getDefaultUncaughtExceptionHandler() == null) {
                Thread.setDefaultUncaughtExceptionHandler(new SystemCrashHandler());
            }
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Robolectric's own SplashScreen (RoboSplashScreen) drops the exit listener: give the activity the platform's.
        ReflectionHelpers.setField(shadowOf(controller.get()), "splashScreen", new SplashScreen.SplashScreenImpl(controller.get()));
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        current = controller.setup().get();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
        stack.push(controller);
    }

    /** Runs the main looper with real time passing for two seconds, doing the system's part. */
    void settle() throws Exception {
        pump(2000);
    }

    /** Runs the main looper while ms of real time pass, in small slices, doing the system's part. */
    void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        do {
            // the looper's clock goes with real time, which the sockets and threads live in
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - last)));
            last = now;
            if (ShadowLog.stream != null) {
                com.fh.util.Dbug.openOrCloseDebug(true);
            }
            handOverSplashScreen();
            if (fix != null && now - fixTime >= 1000) {
                location(fix[0], fix[1]);
            }
            answerPermissions();
            if (drone != null && drone.takeApRestart()) {
                print("the drone's Wi-Fi restarts: the phone loses it, then the user joins it again with the new password");
                leaveWifi();
                rejoin = now + 2000;
            } else if (rejoin > 0 && now >= rejoin) {
                rejoin = 0;
                joinWifi(drone.ssid(), wifiAddresses[0], wifiAddresses[1]);
            }
            deliverNetworks();
            if (radio != null) {
                radio.deliverScans();
            }
            followActivities();
            followServices();
            Browser.load(this::print);
            orient();
            focus();
            Compositor.attachSurfaces(current.getWindow().getDecorView());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activities the app asked for; a finished activity gives way to the one below. */
    void followActivities() throws Exception {
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                launch(next);
            } else if (android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction())) {
                print("Bluetooth on: the user allowed the app's request");
                BluetoothRadio.allow(current, next);
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction()) && pick != null) {
                // the user picks the file in the system's document picker
                print("picked " + pick);
                shadowOf(current).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                Intent shared = next.getParcelableExtra(Intent.EXTRA_INTENT);
                if (Intent.ACTION_CHOOSER.equals(next.getAction()) && shared != null) {
                    print("share sheet: " + shared.getAction() + " " + shared.getType()
                            + (shared.hasExtra(Intent.EXTRA_STREAM) ? " " + shared.getParcelableExtra(Intent.EXTRA_STREAM) : "")
                            + (shared.hasExtra(Intent.EXTRA_TEXT) ? " text: " + shared.getStringExtra(Intent.EXTRA_TEXT) : ""));
                }
                left.add(next);
                print("leaves the app: " + next.getAction() + (next.getData() != null ? " " + next.getData() : "")
                        + (next.getComponent() != null ? " " + next.getComponent().flattenToShortString() : ""));
            }
        }
        while (current.isFinishing() && stack.size() > 1) {
            Activity finished = current;
            stack.pop().pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            current = below.get();
            // the result goes back to the activity that asked for it
            try {
                shadowOf(current).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            below.restart().start().resume();
        }
    }

    /** The top activity's window gets the focus once it is laid out, the one below loses it. */
    void focus() {
        ActivityController<? extends Activity> top = stack.peek();
        if (top.get() != focused && current.getWindow().getDecorView().getWidth() > 0) {
            for (ActivityController<? extends Activity> below : stack) {
                if (below.get() == focused && !focused.isDestroyed()) {
                    below.windowFocusChanged(false);
                }
            }
            focused = top.get();
            top.windowFocusChanged(true);
        }
    }

    /**
     * Turns the screen as the system would: to the orientation the top activity asks for, or, when
     * it leaves that to the sensor, to the way the phone is held.
     */
    void orient() throws Exception {
        int requested = current.getRequestedOrientation();
        boolean landscape = LANDSCAPE.contains(requested) || (!PORTRAIT.contains(requested) && heldLandscape);
        boolean shown = current.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != shown) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            current = stack.peek().configurationChange().get();
            if (!current.getWindow().getDecorView().isAttachedToWindow()) {
                // an activity that does not handle the change itself is made anew, and shown
                stack.peek().visible();
            }
        }
    }

    private static final java.util.List<Integer> LANDSCAPE = java.util.Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    private static final java.util.List<Integer> PORTRAIT = java.util.Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

    /** Creates the services the app starts (once) and hands each its start command; stops those it stops. */
    void followServices() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** What the system does on API 31+ once the activity has drawn: hands it a splash view, which calls its exit listener. */
    void handOverSplashScreen() throws Exception {
        SplashScreen.SplashScreenManagerGlobal global = SplashScreen.SplashScreenManagerGlobal.getInstance();
        if (global.containsExitListener(current.getActivityToken())) {
            snap("splash");
            SplashScreen splashScreen = current.getSplashScreen();
            global.handOverSplashScreenView(current.getActivityToken(), new SplashScreenView.Builder(current).build());
            splashScreen.clearOnExitAnimationListener();
        }
    }

    /** The user allows what the app asks for in the system's permission dialog. */
    void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            print("permissions allowed: " + String.join(" ", request.requestedPermissions));
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
    }

    /**
     * Calls onAvailable of each registered or requested network callback whose request a network
     * of the phone (its Wi-Fi, its mobile data) meets, once per callback and network, as the
     * system does when a callback registers or a network comes.
     */
    void deliverNetworks() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (Network network : new Network[]{wifi, cellular}) {
            if (network == null) {
                continue;
            }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : new java.util.HashMap<>(callbacks).entrySet()) {
                NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
                String key = System.identityHashCode(entry.getKey()) + "/" + network;
                if (request != null && request.canBeSatisfiedBy(capabilities) && delivered.add(key)) {
                    entry.getKey().onAvailable(network);
                }
            }
        }
    }

    /**
     * The view with that id name, in the dialog on top or else in the activity; "outer/inner"
     * names a view inside another (e.g. trim_1/addBtn), "name@N" the N-th view with that id.
     */
    View find(String name) {
        View view = null;
        for (String part : name.split("/")) {
            String[] nth = part.split("@");
            int id = current.getResources().getIdentifier(nth[0], "id", current.getPackageName());
            View in = view;
            view = nth.length > 1 ? nth(in != null ? in : top(), id, new int[]{Integer.parseInt(nth[1])})
                    : in != null ? in.findViewById(id) : top().findViewById(id);
            if (view == null && in == null) {
                view = current.findViewById(id);
            }
            if (view == null) {
                break;
            }
        }
        if (view == null) {
            throw new AssertionError("no view " + name + " on " + current.getClass().getSimpleName());
        }
        return view;
    }

    void tap(String name) {
        String[] parts = name.split(":");
        View view = find(parts[0]);
        if (!view.isShown() || !view.isEnabled()) {
            String refused = "cannot tap " + name + ": " + (view.isShown() ? "disabled" : "not shown");
            if (!record) {
                throw new AssertionError(refused);
            }
            print(refused);
            return;
        }
        // the user scrolls the view into sight first
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        if (parts.length > 1) {
            Spanned text = (Spanned) ((TextView) view).getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[Integer.parseInt(parts[1]) - 1].onClick(view);
        } else {
            // a touch on a view that takes no clicks goes to the nearest view around it that does
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    /** The n-th view with this id ("name@N", e.g. the second tile of a list), in the tree's order. */
    private static View nth(View view, int id, int[] n) {
        if (view.getId() == id && --n[0] == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = nth(((ViewGroup) view).getChildAt(i), id, n);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the view. */
    void touch(String name) {
        View view = top().findViewById(current.getResources().getIdentifier(name, "id", current.getPackageName()));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** What Android's runtime does with an uncaught exception: it logs it and the app's process ends. */
    static class SystemCrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            System.out.println("  app crashed on thread " + thread.getName() + ": " + e);
        }
    }

    /** The decor view of the last shown dialog that still shows, else of the current activity. */
    View top() {
        View top = current.getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog.getWindow().getDecorView();
            }
        }
        return top;
    }

    /** A line for the next step's report. */
    void print(String line) {
        if (record) {
            lines.add("  " + line);
        }
    }

    void snap(String what) throws Exception {
        if (!record) {
            return;
        }
        View view = top();
        String name = String.format("%02d-%s-%s.png", step++, current.getClass().getSimpleName(), what.replace(':', '_').replace('/', '_'));
        System.out.println("step " + (step - 1) + " (" + what + "): " + current.getClass().getName()
                + (view != current.getWindow().getDecorView() ? " with dialog" : "") + " -> target/screens/" + name);
        MapCalls.take().forEach(this::print);
        lines.forEach(System.out::println);
        lines.clear();
        java.util.List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
        }
        printPages(current.getWindow().getDecorView());
        printPages(view);
        printFiles();
        if (drone != null) {
            for (String line : drone.takeLines()) {
                System.out.println("  drone: " + line);
            }
        }
        if (cloud != null) {
            for (String line : cloud.takeLines()) {
                print("cloud: " + line);
            }
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // State animations (a CheckBox's tick) do not advance under Robolectric: draw their end state.
        view.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private final Map<String, String> files = new java.util.HashMap<>();

    /** The files the app wrote since the step before (on the phone's storage or in its data), with their sizes. */
    private void printFiles() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric keeps the public folders (DCIM, Music) apart from the rest of the phone's storage
        String[][] roots = {{"sdcard", android.os.Environment.getExternalStorageDirectory().getPath()},
                {"sdcard", android.os.Environment.getExternalStoragePublicDirectory(null).getPath()}, {"data", app.getDataDir().getPath()}};
        for (String[] root : roots) {
            java.util.List<File> found = new java.util.ArrayList<>();
            listFiles(new File(root[1]), found);
            for (File file : found) {
                String state = file.length() + "/" + file.lastModified();
                if (!state.equals(files.put(file.getPath(), state))) {
                    System.out.println("  file: " + root[0] + file.getPath().substring(root[1].length()) + " (" + file.length() + " bytes)");
                }
            }
        }
    }

    private static void listFiles(File dir, java.util.List<File> found) {
        File[] children = dir.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    listFiles(child, found);
                } else {
                    found.add(child);
                }
            }
        }
    }

    /** The URL each WebView in the tree was last given, when it changed. */
    private void printPages(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(pages.put((WebView) view, url))) {
                System.out.println("  page: " + url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
