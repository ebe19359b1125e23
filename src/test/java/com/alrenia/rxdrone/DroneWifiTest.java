/*
 * Drives the app as a user would on a drone's Wi-Fi, with phone.drone answering on 127.0.0.2. It
 * checks the connection toasts and refusal, the system Wi-Fi pages, and the permission request and
 * Bluetooth search when no drone is on the network. It also checks the session data saved from the
 * drone and the settings screen. The video checks read Compositor.shown, which Compositor replaces
 * with a new Bitmap on each frame posted to a window or uploaded to a GL texture. Two different
 * pictures a second apart therefore show the stream is still running. Each test gets its own
 * AppStart, ended after it.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.Util.PreferencesHelper;
import com.alrenia.widget.IjkVideoView;
import com.fh.util.ClientManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drone over Wi-Fi, with the drone stand-in on 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class DroneWifiTest {

    /**
     * JUnit makes a new instance per test, so each test starts a fresh AppStart, and end() tears
     * it down afterwards.
     */
    AppStart phone = new AppStart();

    @After
    public void end() {
        phone.end();
    }

    /** A first start on the drone's Wi-Fi, as far as the main screen. */
    void mainOnDrone(String type) throws Exception {
        // The phone joins the drone's network before launch, so the app finds the drone on its
        // first start.
        phone.droneWifi(type);
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        assertTrue(phone.current instanceof MainActivity);
    }

    /** Start, as a new user taps it: the first tap asks for the permissions, the second flies. */
    void fly() throws Exception {
        phone.step("startBtn");
        phone.step("startBtn");
        assertTrue(phone.current instanceof HDManualCtrlActivity);
    }

    /**
     * Assumes the id is a TextView on the current screen; otherwise the cast or the lookup throws.
     */
    String text(int id) {
        return ((TextView) phone.current.findViewById(id)).getText().toString();
    }

    String string(int id) {
        return phone.current.getString(id);
    }

    /** The picture the video view shows now, after a second of the stream. */
    Bitmap picture() throws Exception {
        // Pumps a second of stream first; shown stays null until a frame has been drawn.
        phone.pump(1000);
        assertNotNull("no picture on the video view", Compositor.shown);
        return Compositor.shown;
    }

    @Test
    public void droneWifiShowsItsNameAndAccessIsConfirmed() throws Exception {
        mainOnDrone("dv");
        // The view shows the SSID inside double quotes.
        assertEquals("\"" + phone.drone.ssid() + "\"", text(R.id.m_ssid));
        assertTrue(ShadowToast.showedToast(string(R.string.connectsucces)));
    }

    @Test
    public void droneRefusingAccessShowsItsRefusal() throws Exception {
        phone.droneWifi("dv");
        // The drone is told to refuse before the app connects, so the first connection attempt
        // meets the refusal.
        phone.drone.command("refuse");
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        assertTrue(ShadowToast.showedToast(string(R.string.dev_refused_access)));
        assertFalse(ShadowToast.showedToast(string(R.string.connectsucces)));
    }

    @Test
    public void wifiButtonsOpenTheSystemWifiPages() throws Exception {
        mainOnDrone("dv");
        phone.step("wifi_open_img");
        phone.step("openwifi");
        // The two buttons must open their pages in this order: the Wi-Fi panel first, the Wi-Fi
        // settings second.
        assertEquals(Settings.Panel.ACTION_WIFI, phone.left.get(0).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, phone.left.get(1).getAction());
    }

    @Test
    public void startAsksForPermissionsFirstAndWithoutADroneSearchesBluetooth() throws Exception {
        // A Wi-Fi with no drone on it, so Start has no drone to reach over Wi-Fi.
        phone.joinWifi("HomeNet", "10.0.0.1", "10.0.0.20");
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.step("tv_agree");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.tap("startBtn");
        phone.pump(100);
        // Checked after only 100 ms and before settle(), while the permission request text is on
        // screen.
        assertTrue(hasText(phone.current.getWindow().getDecorView(), string(R.string.request_all_permission)));
        phone.settle();
        // no drone on this Wi-Fi: the app asks to turn Bluetooth on (allowed), then searches
        phone.step("startBtn");
        assertTrue(phone.current instanceof MainActivity);
        assertEquals(1, MainApplication.PLANE_TYPE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        phone.tap("startBtn");
        phone.pump(300);
        // top() is read because the connecting text is in a view above the current activity's, in
        // its tv_content.
        assertEquals(string(R.string.connecting_to_device), ((TextView) phone.top().findViewById(R.id.tv_content)).getText().toString());
    }

    /**
     * Depth first, stopping at the first match. contentEquals compares characters only, so spans
     * in the text do not matter.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sessionBringsTheDescriptionCardStateAndApInfo() throws Exception {
        mainOnDrone("dv");
        // The connection must stay up after the main screen; the description's firmware version is
        // kept on the application.
        assertTrue(ClientManager.getClient().isConnected());
        assertEquals(phone.drone.describe("firmware_version"),
                MainApplication.getApplication().getDeviceDesc().getFirmware_version());
        assertTrue(ShadowToast.showedToast(string(R.string.sdcard_online)));
        SharedPreferences prefs = PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication());
        // The drone's SSID and AP password are saved to preferences for later connections.
        assertEquals(phone.drone.ssid(), prefs.getString("current_wifi_ssid", ""));
        assertEquals(phone.drone.describe("ap_pwd"), prefs.getString("current_wifi_pwd", ""));
    }

    @Test
    public void hdScreenShowsTheLivePictureOfTheDvDrone() throws Exception {
        mainOnDrone("dv");
        fly();
        assertEquals(1, MainApplication.PLANE_TYPE);
        Bitmap first = picture();
        // A different Bitmap object a second later means a newer frame was posted.
        assertNotSame(first, picture());
        assertEquals(View.GONE, phone.current.findViewById(R.id.ctrl_progressbar).getVisibility());
    }

    @Test
    public void droppedLinkIsNoticedAndThePictureComesBack() throws Exception {
        mainOnDrone("dv");
        fly();
        // Makes sure the stream runs before the link drops.
        picture();
        phone.step("drone:drop");
        phone.pump(4000);
        // Sampled four seconds after the drop. The link gets four more seconds to recover before
        // the final checks.
        Bitmap during = Compositor.shown;
        phone.pump(4000);
        assertTrue(ClientManager.getClient().isConnected());
        assertNotSame(during, picture());
    }

    @Test
    public void hdScreenShowsTheQzPictureAndItsTelemetry() throws Exception {
        mainOnDrone("qz");
        fly();
        // A qz drone sets PLANE_TYPE to 2 (dv gives 1) and shows its picture as bitmaps.
        assertEquals(2, MainApplication.PLANE_TYPE);
        assertTrue(IjkVideoView.isBitmapShow);
        Bitmap first = picture();
        assertNotSame(first, picture());
        assertEquals(View.GONE, phone.current.findViewById(R.id.ctrl_progressbar).getVisibility());
        assertEquals("H: 0.0m", text(R.id.tv_height));
        // Battery voltage with one decimal, 4.x V before lowbat; the warning stays hidden.
        assertTrue(text(R.id.tv_baterry).matches("4\\.\\dV"));
        assertEquals(View.GONE, phone.current.findViewById(R.id.tv_bat_warnning).getVisibility());
        phone.step("drone:lowbat");
        // After lowbat the voltage reads 3.x and the warning shows.
        assertTrue(text(R.id.tv_baterry).startsWith("3."));
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.tv_bat_warnning).getVisibility());
    }

    @Test
    public void settingsShowTheFirmwareOfTheDescription() throws Exception {
        mainOnDrone("dv");
        phone.step("mian_setting");
        assertTrue(phone.current instanceof SettingActivity);
        // The version line ends with a colon and the firmware version from the drone's
        // description.
        assertTrue(text(R.id.wifi_version_a).endsWith(":" + phone.drone.describe("firmware_version")));
    }
}
