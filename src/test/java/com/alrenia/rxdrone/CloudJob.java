package com.alrenia.rxdrone;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.Util.qr.QRCodeGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests of the jobs that reach the cloud share: the phone (AppStart) with the cloud and
 * drone stand-ins, data files made for the test, and the steps of a new user. Each job has a test
 * class of its own, so that it runs in a JVM of its own, as an app start has a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudJob {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    AppStart phone = new AppStart();
    /** The drone stand-in's lines so far. */
    private final List<String> droneLines = new ArrayList<>();

    @After
    public void stop() {
        phone.end();
    }

    /** A new user agrees on the first start. */
    void agree() throws Exception {
        phone.launch(AppStart.launcherIntent());
        phone.settle();
        phone.tap("agreement_checkbox");
        phone.tap("tv_agree");
        phone.settle();
    }

    /** Agrees, then opens the HD control screen with Start, as on a drone's Wi-Fi. */
    void fly() throws Exception {
        agree();
        phone.tap("startBtn");
        phone.settle();
        phone.tap("startBtn");
        phone.settle();
        assertTrue(phone.current instanceof HDManualCtrlActivity);
    }

    /** Agrees and opens the registration screen from the settings. */
    void registrationScreen() throws Exception {
        agree();
        phone.tap("mian_setting");
        phone.settle();
        phone.tap("user_uom_set");
        phone.settle();
    }

    /** Whether done comes true within ms of real time while the phone runs. */
    boolean within(long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            phone.pump(200);
        }
        return true;
    }

    boolean droneSaid(String part) {
        droneLines.addAll(phone.drone.takeLines());
        return droneLines.stream().anyMatch(line -> line.contains(part));
    }

    /** A data directory whose registry is the default one with the drone's serial not registered. */
    File unregistered() throws Exception {
        String registry = new String(Files.readAllBytes(new File("stubs/cloud/registry.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(data.getRoot(), "registry.json").toPath(),
                registry.replace("\"registered\": true", "\"registered\": false").getBytes(StandardCharsets.UTF_8));
        return data.getRoot();
    }

    /** A data directory holding a firmware file of that name and text. */
    File firmware(String name, String text) throws Exception {
        File dir = new File(data.getRoot(), "firmware");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return data.getRoot();
    }

    /** A screenshot holding a QR code of text. */
    File screenshot(String text) throws Exception {
        File file = data.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            QRCodeGenerator.generateQRCode(text, 400, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
