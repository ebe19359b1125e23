package com.alrenia.rxdrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.Util.net.ActivationUOMManager;
import com.Util.net.NetworkClientHelper;
import com.Util.net.OtaService;
import com.Util.net.UomReporter;
import com.Util.net.UomRxManager;
import com.alrenia.dialog.FirmwareUpgradeBleDialog;
import com.fh.util.ProtocolOfQZ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that reach the cloud (J04, J39, J40, J56-J59, J62), with the cloud and drone stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi", shadows = {Compositor.class, Compositor.Gpu.class, Compositor.Screen.class, Browser.class})
public class CloudJobsTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    AppStart phone = new AppStart();

    /** Each test starts the app as a new process would: the app's own singletons start empty. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(NetworkClientHelper.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(UomRxManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivationUOMManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UomReporter.class, "instance", null);
    }

    @After
    public void stop() {
        phone.stopDrone();
        phone.stopCloud();
    }

    /** A new user agrees on the first start. */
    void agree() throws Exception {
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();
    }

    @Test
    public void agreeingKeepsTheWifiAndMobileClientsAndStartsTheOtaService() throws Exception {
        phone.cloud(null);
        phone.joinWifi("Home", "192.168.1.1", "192.168.1.20");
        agree();

        assertNotNull(NetworkClientHelper.getClient(NetworkClientHelper.NetworkType.DRONE_WIFI));
        assertNotNull(NetworkClientHelper.getClient(NetworkClientHelper.NetworkType.CELLULAR));
        assertNotNull(OtaService.getInstance());
    }

    @Test
    public void aNewerFirmwareIsOfferedDownloadedCheckedAndHandedToTheUpgradeDialog() throws Exception {
        File firmware = new File(data.newFolder("firmware"), "JL.1.0.3.HF01.bin");
        Files.write(firmware.toPath(), "firmware of the camera".getBytes(StandardCharsets.UTF_8));
        phone.cloud(data.getRoot());
        phone.droneWifi("qz");
        agree();
        phone.tap("startBtn");
        phone.settle();
        phone.tap("startBtn");
        phone.settle();
        assertTrue(phone.current instanceof HDManualCtrlActivity);

        // the camera's description arrives as the Bluetooth link hands it on
        ProtocolOfQZ.getInstance().unpackageADescData("{\"firmware_version\":\"JL.1.0.2.HF01\"}".getBytes(StandardCharsets.UTF_8));
        phone.settle();
        phone.tap("dialog_ok");
        phone.pump(4000);

        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "JL.1.0.3.HF01-JL.1.0.3.HF01.bin");
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(saved.toPath()));
        Dialog top = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(top), top instanceof FirmwareUpgradeBleDialog && top.isShowing());
    }
}
