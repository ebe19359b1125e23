package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * On the registration screen, a picked screenshot of the registration QR code loads the
 * registration page; the registered state goes to the drone and the vendor. A QR code for another
 * host is refused.
 */
public class RegistrationSyncJobTest extends CloudJob {

    @Test
    public void aScreenshotOfTheRegistrationQrSyncsTheRegistrationAndOneForAnotherHostIsRefused() throws Exception {
        phone.cloud(null);
        phone.droneWifi("dv");
        registrationScreen();
        phone.tap("uom_help_sync");

        phone.pick = screenshot("https://uom.example.org/#/uav-regist-show/RX72024A0001");
        phone.tap("uom_help_sync_img");
        phone.settle();
        assertEquals(phone.current.getString(R.string.uom_img_error), ShadowToast.getTextOfLatestToast());

        phone.pick = screenshot("https://uom.caac.gov.cn/#/uav-regist-show/RX72024A0001");
        phone.tap("uom_help_sync_img");
        assertTrue(within(15000, () -> droneSaid("\"uomuser_id\":\"UAS02416783\"")));
        assertEquals(phone.current.getString(R.string.uom_registration_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(within(2000, () -> phone.cloud.upload("RX72024A0001").get("status").equals("正常")));
        assertEquals("正常", phone.cloud.upload("RX72024A0001").get("status"));
        assertEquals("UAS02416783", phone.cloud.upload("RX72024A0001").get("registration_mark"));
    }
}
