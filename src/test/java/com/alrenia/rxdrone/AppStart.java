package com.alrenia.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.SplashScreen;
import android.window.SplashScreenView;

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
import org.robolectric.shadows.ShadowSystemClock;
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
 * Steps (-Dstart.taps, comma separated): a view id name taps it ("name:N" taps the N-th link of a
 * text view), "back", "wait:S" (S seconds of real time with the main looper running), "launcher"
 * (the launcher intent again), "drone:WORD" (tells the drone stand-in, e.g. drone:drop).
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
    private final Set<Object> answered = new HashSet<>();
    private final Set<String> delivered = new HashSet<>();
    private Network wifi;
    private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    private int toastsPrinted;
    private final java.util.List<String> lines = new java.util.ArrayList<>();
    /** The intents that left the app (system pages, browser, share sheet), in order. */
    final java.util.List<Intent> left = new java.util.ArrayList<>();
    private final Map<WebView, String> pages = new java.util.WeakHashMap<>();

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        record = true;
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        String device = System.getProperty("start.device", "");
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
        if (drone != null) {
            drone.stop();
            System.clearProperty(DeviceAddress.PROPERTY);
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

    /** WifiManager's form of an IPv4 address: the first octet in the low byte. */
    private static int intOf(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    void launch(Intent intent) throws Exception {
        if (stack.isEmpty() && !booted) {
            // The phone's clock never runs back: each run (test) goes on from where the last one ended.
            booted = true;
            Media.playFiles();
            long now = android.os.SystemClock.uptimeMillis();
            long target = Math.max(now + System.currentTimeMillis() - BOOT, lastUptime + 1000);
            ShadowSystemClock.advanceBy(Duration.ofMillis(target - now));
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Robolectric's own SplashScreen (RoboSplashScreen) drops the exit listener: give the activity the platform's.
        ReflectionHelpers.setField(shadowOf(controller.get()), "splashScreen", new SplashScreen.SplashScreenImpl(controller.get()));
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        // the screen turns to the orientation the activity asks for before it is first laid out
        current = controller.create().get();
        stack.push(controller);
        followOrientation();
        controller.start().postCreate(null).resume().visible();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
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
            followActivities();
            followServices();
            followOrientation();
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
                ShadowActivity.IntentForResult asked = shadowOf(current).getNextStartedActivityForResult();
                launch(next);
                if (asked != null && asked.intent.filterEquals(next)) {
                    forResult.put(current, asked.requestCode);
                }
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                left.add(next);
                print("leaves the app: " + next.getAction() + (next.getData() != null ? " " + next.getData() : "")
                        + (next.getComponent() != null ? " " + next.getComponent().flattenToShortString() : ""));
            }
        }
        while (current.isFinishing() && stack.size() > 1) {
            Activity finished = stack.pop().pause().stop().destroy().get();
            ActivityController<? extends Activity> below = stack.peek();
            current = below.get();
            deliverResult(finished);
            below.restart().start().resume();
        }
    }

    /**
     * The phone is held upright: an activity that asks for landscape turns the screen (rotation 90)
     * and hears the new configuration, as do the others when it turns back.
     */
    void followOrientation() {
        int requested = current.getRequestedOrientation();
        boolean land = requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || requested == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
        if (land != (current.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            shadowOf(current.getWindowManager().getDefaultDisplay()).setRotation(land ? android.view.Surface.ROTATION_90 : android.view.Surface.ROTATION_0);
            stack.peek().configurationChange(new android.content.res.Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
            current = stack.peek().get();
        }
    }

    /** The request code of each activity started for a result. */
    private final Map<Activity, Integer> forResult = new java.util.HashMap<>();

    /** A finished activity that was started for a result hands it to the one that asked. */
    private void deliverResult(Activity finished) {
        Integer requestCode = forResult.remove(finished);
        if (requestCode != null) {
            shadowOf(current).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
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
     * Calls onAvailable of each registered network callback whose request the joined network meets,
     * once per callback, as the system does when a callback registers or a network comes.
     */
    void deliverNetworks() {
        if (wifi == null) {
            return;
        }
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(wifi);
        Map<ConnectivityManager.NetworkCallback, Object> callbacks =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : new java.util.HashMap<>(callbacks).entrySet()) {
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            String key = System.identityHashCode(entry.getKey()) + "/" + wifi;
            if (request != null && request.canBeSatisfiedBy(capabilities) && delivered.add(key)) {
                entry.getKey().onAvailable(wifi);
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
        String name = String.format("%02d-%s-%s.png", step++, current.getClass().getSimpleName(), what.replace(':', '_'));
        System.out.println("step " + (step - 1) + " (" + what + "): " + current.getClass().getName()
                + (view != current.getWindow().getDecorView() ? " with dialog" : "") + " -> target/screens/" + name);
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
