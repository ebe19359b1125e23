package com.alrenia.rxdrone;

import static org.junit.Assert.assertTrue;

import com.fh.hdutil.UomStateManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** After connecting, the UOM_INFO notice starts the registration check; here the serial is registered. */
public class RegisteredCheckJobTest extends CloudJob {

    @Test
    public void aRegisteredSerialGivesTheRegisteredToastAndIsPutToTheDrone() throws Exception {
        phone.cloud(null);
        phone.droneWifi("dv");
        agree();

        assertTrue(within(10000, () -> ShadowToast.showedToast("无人驾驶航空器已经登记成功")));
        assertTrue(within(2000, () -> droneSaid("ctp PUT UOM_INFO")));
        assertTrue(UomStateManager.getInstance().isRegistration());
    }
}
