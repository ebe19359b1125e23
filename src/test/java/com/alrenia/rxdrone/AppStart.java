package com.alrenia.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app under Robolectric as the phone would. It launches the launcher intent
 * and plays the system's part: hands the splash screen over, starts the activities the app asks
 * for (and brings the one below back when the top one finishes), answers runtime-permission
 * requests as a user who allows them, delivers the network callbacks the app registers, and shows
 * the pictures the app posts to its video view as the compositor would (Compositor).
 * With -Dstart.device=dv|qz it starts the drone stand-in (drone.Drone) on 127.0.0.2, points the
 * app's device address setting there and makes the phone joined to that drone's Wi-Fi.
 * With -Dstart.cloud[=DIR] or a drone it starts the cloud stand-in (cloud.Cloud, data files of DIR
 * over its defaults) on 127.0.0.3, points the app's cloud address setting there and gives the
 * phone mobile data; Browser plays the browser engine for the pages the app loads from it, and
 * -Dstart.pick=FILE answers the system's document picker with that file. -Dstart.location=LAT,LNG
 * makes the phone's GPS and network location report that fix every second.
 * Steps (-Dstart.taps, comma separated): a view id name taps it ("name:N" taps the N-th link of a
 * text view), "back", "wait:S" (S seconds of real time with the main looper running), "launcher"
 * (the launcher intent again), "drone:WORD" (tells the drone stand-in, e.g. drone:drop),
 * "cloud:WORD" (tells the cloud stand-in, e.g. cloud:corrupt).
 * After each step it prints the activity, the newest toast, the URL a WebView was last given,
 * intents that leave the app, and the drone's lines, and writes a PNG of the screen (the dialog on
 * top, if one shows) under target/screens/.
 * Run: mvn -q test -Dtest=AppStart -Dstart.taps=agreement_checkbox,tv_agree
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {Compositor.class, Compositor.Gpu.class, Compositor.Screen.class, Browser.class})
public class AppStart {

    static final File SCREENS = new File("target/screens");

    Activity current;
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    int step;
    /** Only the start itself prints its steps and writes screens; tests use the rest of it. */
    boolean record;
    Drone drone;
    Cloud cloud;
    /** The file the user picks when the app opens the system's document picker, or null. */
    File pick;
    /** The GPS fix the phone reports every second (latitude, longitude), or null. */
    double[] fix;
    private long nextFix;
    private final Set<Object> answered = new HashSet<>();
    private final Set<String> delivered = new HashSet<>();
    private Network wifi;
    private Network cellular;
    private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    private Toast lastToast;
    private final Map<WebView, String> pages = new java.util.WeakHashMap<>();

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        record = true;
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        String device = System.getProperty("start.device", "");
        String cloudData = System.getProperty("start.cloud");
        if (!device.isEmpty() || cloudData != null) {
            cloud(cloudData == null || cloudData.isEmpty() || "true".equals(cloudData) ? null : new File(cloudData));
        }
        if (System.getProperty("start.location") != null) {
            String[] latLng = System.getProperty("start.location").split(",");
            fix = new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
        }
        if (System.getProperty("start.pick") != null) {
            pick = new File(System.getProperty("start.pick"));
        }
        if (!device.isEmpty()) {
            droneWifi(device);
        }
        launch(launcherIntent());
        settle();
        snap("start");
        for (String step : System.getProperty("start.taps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                snap(step.trim());
            }
        }
    }

    @After
    public void stopDrone() {
        if (drone != null) {
            drone.stop();
            System.clearProperty(DeviceAddress.PROPERTY);
        }
    }

    @After
    public void stopCloud() {
        if (cloud != null) {
            cloud.stop();
            System.clearProperty(CloudAddress.PROPERTY);
        }
    }

    static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** One step of start.taps, then the looper runs until the screen settles. */
    void step(String step) throws Exception {
        if (step.equals("back")) {
            current.onBackPressed();
        } else if (step.startsWith("wait:")) {
            pump((long) (Double.parseDouble(step.substring(5)) * 1000));
        } else if (step.equals("launcher")) {
            launch(launcherIntent());
        } else if (step.startsWith("drone:")) {
            drone.command(step.substring(6));
        } else if (step.startsWith("cloud:")) {
            cloud.command(step.substring(6));
        } else {
            tap(step);
        }
        settle();
    }

    /**
     * Starts the drone stand-in of the type ("dv" or "qz"), points the device address setting at it
     * and joins the phone to its Wi-Fi, as the phone's Wi-Fi settings would.
     */
    void droneWifi(String type) throws Exception {
        String host = System.getProperty("start.drone.host", Drone.DEFAULT_HOST);
        drone = Drone.start(type, host, System.getProperty("start.drone.desc") == null ? null
                : new File(System.getProperty("start.drone.desc")));
        System.setProperty(DeviceAddress.PROPERTY, host);
        String net = "dv".equals(type) ? "192.168.80." : "192.168.28.";
        joinWifi(drone.ssid(), net + "1", net + "100");
    }

    /** The phone joined a Wi-Fi network without internet (a drone's access point). */
    void joinWifi(String ssid, String gateway, String phoneIp) throws Exception {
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

    /** The phone's GPS and network location report this fix, as the system's location service would. */
    void location(double lat, double lng) {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /** WifiManager's form of an IPv4 address: the first octet in the low byte. */
    private static int intOf(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    void launch(Intent intent) throws Exception {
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
            answerPermissions();
            deliverNetworks();
            if (fix != null && now >= nextFix) {
                nextFix = now + 1000;
                location(fix[0], fix[1]);
            }
            followActivities();
            followServices();
            Browser.load(this::print);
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
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction()) && pick != null) {
                // the user picks the file in the system's document picker
                print("picked " + pick);
                shadowOf(current).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                print("leaves the app: " + next.getAction() + (next.getData() != null ? " " + next.getData() : "")
                        + (next.getComponent() != null ? " " + next.getComponent().flattenToShortString() : ""));
            }
        }
        while (current.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            ActivityController<? extends Activity> below = stack.peek();
            current = below.get();
            below.restart().start().resume();
        }
    }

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

    void tap(String name) {
        String[] parts = name.split(":");
        int id = current.getResources().getIdentifier(parts[0], "id", current.getPackageName());
        View view = top().findViewById(id);
        if (view == null) {
            view = current.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + name + " on " + current.getClass().getSimpleName());
        }
        if (parts.length > 1) {
            Spanned text = (Spanned) ((TextView) view).getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[Integer.parseInt(parts[1]) - 1].onClick(view);
        } else {
            view.performClick();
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

    void print(String line) {
        if (record) {
            System.out.println("  " + line);
        }
    }

    void snap(String what) throws Exception {
        if (!record) {
            return;
        }
        View view = top();
        String name = String.format("%02d-%s-%s.png", step++, current.getClass().getSimpleName(), what.replace(':', '_'));
        System.out.println("step " + (step - 1) + " (" + what + "): " + current.getClass().getName()
                + (view != current.getWindow().getDecorView() ? " with dialog" : "") + " -> target/screens/" + name);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        printPages(current.getWindow().getDecorView());
        printPages(view);
        if (drone != null) {
            for (String line : drone.takeLines()) {
                print("drone: " + line);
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

    /** The URL each WebView in the tree was last given, when it changed. */
    private void printPages(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null && !url.equals(pages.put((WebView) view, url))) {
                print("page: " + url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
