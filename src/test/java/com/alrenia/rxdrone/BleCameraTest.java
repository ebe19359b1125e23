/*
 * Drives the app end to end against a simulated Bluetooth camera: before each test the app is
 * launched and its agreement accepted, and after each test it is ended. pairWithStart takes the
 * app from Start to the HD screen, and most tests then act on that screen and check the result in
 * two places: the app's views and statics, and the lines the camera logs. heard collects those
 * logged lines into a list shared within a test, so any line taken earlier can still be matched
 * later. upgrade writes a random firmware file into a local cloud folder before pairing, then
 * walks the app's offer and upgrade dialogs.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.Util.ble.BluetoothHelper;
import com.alrenia.dialog.FirmwareUpgradeBleDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pairing, live video, sticks and one-key commands, and firmware upload with the Bluetooth camera. */
@RunWith(RobolectricTestRunner.class)
public class BleCameraTest {

    /**
     * JUnit makes a new instance for every test, so each test starts with a fresh phone and an
     * empty lines list.
     */
    AppStart phone = new AppStart();
    /**
     * Lines already taken from the camera are kept here, so a later heard call can still match a
     * line taken by an earlier call.
     */
    final List<String> lines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The agreement must be ticked and accepted before any test can reach the main screen.
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();
    }

    @After
    public void tearDown() {
        phone.end();
    }

    /** The camera is on, the phone's Wi-Fi off: Start asks for the permissions, then for Bluetooth, then scans. */
    void pairWithStart() throws Exception {
        phone.bleCamera();
        // Each tap answers one of the three prompts in turn, and settle lets the next prompt come
        // up before the next tap.
        for (int i = 0; i < 3; i++) {
            phone.tap("startBtn");
            phone.settle();
        }
        // Polls for at most 16 × 500 ms = 8 s of pumped time and stops early once the HD screen is
        // on top; the assertion after the loop fails if it never arrived.
        for (int i = 0; i < 16 && !(phone.current instanceof HDManualCtrlActivity); i++) {
            phone.pump(500);
        }
        assertTrue(phone.current instanceof HDManualCtrlActivity);
    }

    boolean heard(String part) {
        // Append first, then search the whole history, so a line that was logged before this call
        // still counts.
        lines.addAll(phone.drone.takeLines());
        return lines.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void startWithWifiOffPairsTheCameraAndOpensTheHdScreenAsType3() throws Exception {
        pairWithStart();

        assertEquals(3, MainApplication.PLANE_TYPE);
        assertTrue(MainApplication.getApplication().connectedBle);
        String name = phone.radio.camera.name();
        assertEquals(name, BluetoothHelper.getInstance().getConnectedBtDevice().getName());
        Activity main = null;
        // Walks the whole activity stack, so a MainActivity below the HD screen is found; main
        // stays null, and the next line throws, if there is none.
        for (ActivityController<? extends Activity> controller : phone.stack) {
            if (controller.get() instanceof MainActivity) {
                main = controller.get();
            }
        }
        assertEquals(name, ((TextView) main.findViewById(R.id.m_ssid)).getText().toString());
        // the HD screen asked the camera for its description and took it
        assertEquals("AC79.1.0.4.HFCAM", MainApplication.getApplication().getDeviceDesc().getFirmware_version());
        assertTrue(heard("target info read"));
    }

    @Test
    public void bluetoothButtonWithNoCameraTimesOutAndOffersWifi() throws Exception {
        phone.tap("startBtn");
        phone.settle();
        phone.tap("main_ble");
        phone.settle();
        phone.tap("main_ble");
        phone.pump(300);
        // The second tap, with no camera advertising, shows the connecting dialog after 300 ms.
        assertEquals(phone.current.getString(R.string.connecting_to_device),
                ((TextView) phone.top().findViewById(R.id.tv_content)).getText().toString());

        // Pumps 5.5 s of time with no camera in range, long enough for the connect attempt to time
        // out.
        phone.pump(5500);

        assertEquals(phone.current.getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(phone.current.getString(R.string.choose_wlan),
                ((TextView) phone.top().findViewById(R.id.dialog_ok)).getText().toString());
        assertTrue(phone.current instanceof MainActivity);
    }

    @Test
    public void hdScreenShowsTheCameraLiveAndItsCameraSwitchAndFlipReachIt() throws Exception {
        pairWithStart();
        phone.pump(2000);

        Bitmap first = Compositor.shown;
        assertEquals(640, first.getWidth());
        assertEquals(480, first.getHeight());
        phone.pump(500);
        // A picture that changes within 500 ms shows the video is live and not a single still.
        assertFalse(first.sameAs(Compositor.shown));
        assertTrue(heard("stream started: camera front"));

        phone.step("con_menu");
        phone.tap("hd_con_vga");
        phone.settle();
        assertTrue(heard("stream started: camera rear"));
        // Samples a pixel on the left edge at mid-height, where the rear camera's picture is
        // greener than it is blue.
        int pixel = Compositor.shown.getPixel(10, 240);
        assertTrue(Color.green(pixel) > Color.blue(pixel));

        phone.tap("hd_con_rev");
        phone.settle();
        assertTrue(heard("picture flipped"));
    }

    @Test
    public void sticksAndTakeOffReachTheCameraAsCustomCommands() throws Exception {
        pairWithStart();

        phone.tap("con_rockercon");
        phone.settle();
        // The rocker control sends all four stick values of 80 with flag1 at 00.
        assertTrue(heard("sticks R=80 P=80 T=80 Y=80 flag1=00"));

        phone.tap("con_takeoff");
        phone.pump(500);
        // Take-off sets flag1 to 01.
        assertTrue(heard("flag1=01"));
    }

    /**
     * With a newer firmware of this size on the cloud: the HD screen's check offers it, the user
     * downloads it and starts the upgrade; the upgrade dialog, or null once it closes on success.
     */
    Dialog upgrade(int size) throws Exception {
        // The firmware file's name carries 1.0.5, which is newer than the 1.0.4 the camera reports
        // in the pairing test.
        File cloud = new File(phone.current.getCacheDir(), "cloud"), firmware = new File(cloud, "firmware");
        firmware.mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes the same on every run for a given size.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(firmware, "AC79.1.0.5.HFCAM.ufw"))) {
            out.write(data);
        }
        phone.cloud(cloud);
        pairWithStart();
        // Waits up to 50 × 200 ms = 10 s for the update offer dialog.
        for (int i = 0; i < 50 && phone.top().findViewById(R.id.dialog_ok) == null; i++) {
            phone.pump(200);
        }
        phone.step("dialog_ok");
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof FirmwareUpgradeBleDialog); i++) {
            phone.pump(200);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        phone.tap("tv_comfirm");
        // Waits up to 20 s and stops as soon as the dialog closes or the camera logs that it
        // accepted or refused the file.
        for (int i = 0; i < 100 && dialog.isShowing() && !heard("accepted") && !heard("refused"); i++) {
            phone.pump(200);
        }
        // One more second lets the dialog either close on success or show its final message.
        phone.pump(1000);
        return dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerFirmwareFromTheCloudGoesToTheCameraWithItsProgress() throws Exception {
        assertEquals(null, upgrade(300000));
        assertTrue(heard("received 50% of"));
        assertTrue(heard("accepted: 300000 bytes, CRC ok"));
    }

    @Test
    public void firmwareTheCameraCannotTakeEndsWithTheFailureMessage() throws Exception {
        // 3 × 1024 × 1024 = 3145728 bytes, the size that appears in the camera's refusal line.
        Dialog dialog = upgrade(3 * 1024 * 1024);
        assertEquals("Device Reply an bad state: 2", ((TextView) dialog.findViewById(R.id.upgrade_msg)).getText().toString());
        assertTrue(heard("refused: 3145728 bytes"));
    }
}
