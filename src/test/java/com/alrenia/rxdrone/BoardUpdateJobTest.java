package com.alrenia.rxdrone;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * On the QZ board, the hidden update button starts the phone's HTTP server and sends the
 * board its URL; the board fetches the bundled firmware, answers, and the app restarts it.
 */
public class BoardUpdateJobTest extends CloudJob {

    @Test
    public void theBoardFetchesTheBundledFirmwareFromThePhoneAndIsRestarted() throws Exception {
        phone.cloud(null);
        phone.droneWifi("qz");
        fly();

        // The app keeps one pending command for the board, which its periodic version request can
        // replace before it goes out; then the user taps again, as on a phone.
        for (int tap = 0; tap < 3 && !droneSaid("update from"); tap++) {
            phone.tap("video_test_update");
            within(3000, () -> droneSaid("update from"));
        }

        int size = phone.current.getResources().openRawResource(R.raw.xr_system_camera).available();
        assertTrue(within(10000, () -> droneSaid("fetched " + size + " bytes from http://127.0.0.1:8080/download")));
        assertTrue(within(2000, () -> ShadowToast.showedToast(phone.current.getString(R.string.update_succ))));
        assertTrue(within(2000, () -> droneSaid("restart requested")));
    }
}
