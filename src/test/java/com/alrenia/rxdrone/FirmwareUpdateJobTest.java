package com.alrenia.rxdrone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;

import com.alrenia.dialog.FirmwareUpgradeBleDialog;
import com.fh.util.ProtocolOfQZ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J39 (cloud part): a device description starts the firmware check; a newer file on the cloud is
 * offered, downloaded with its progress, checked, and handed to the upgrade dialog.
 */
public class FirmwareUpdateJobTest extends CloudJob {

    @Test
    public void aNewerFirmwareIsOfferedDownloadedCheckedAndHandedToTheUpgradeDialog() throws Exception {
        phone.cloud(firmware("JL.1.0.3.HF01.bin", "firmware of the camera"));
        phone.droneWifi("qz");
        fly();

        // the camera's description arrives as the Bluetooth link hands it on (StreamingCtrlManager)
        ProtocolOfQZ.getInstance().unpackageADescData("{\"firmware_version\":\"JL.1.0.2.HF01\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(within(10000, () -> phone.top().findViewById(R.id.dialog_ok) != null));
        phone.tap("dialog_ok");

        assertTrue(within(10000, () -> ShadowDialog.getLatestDialog() instanceof FirmwareUpgradeBleDialog));
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "JL.1.0.3.HF01-JL.1.0.3.HF01.bin");
        assertArrayEquals("firmware of the camera".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(saved.toPath()));
        Dialog top = ShadowDialog.getLatestDialog();
        assertTrue(top instanceof FirmwareUpgradeBleDialog && top.isShowing());
    }
}
