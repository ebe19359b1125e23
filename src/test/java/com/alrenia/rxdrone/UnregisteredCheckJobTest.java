/*
 * An unregistered serial makes the registration check show a dialog within 10 s, with the
 * update_registration_sta text. By then the vendor's upload call has received the status 注销 for
 * the serial, and OK on the dialog opens DeviceSettingActivity.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** After connecting, the UOM_INFO notice starts the registration check; here the serial is not registered. */
public class UnregisteredCheckJobTest extends CloudJob {

    @Test
    public void anUnregisteredSerialOpensTheRegistrationDialogAndFromItTheRegistrationScreen() throws Exception {
        phone.cloud(unregistered());
        phone.droneWifi("dv");
        agree();

        assertTrue(within(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(phone.current.getString(R.string.update_registration_sta),
                ((TextView) phone.top().findViewById(R.id.tv_content)).getText().toString());
        // The upload is checked here without waiting, because the dialog has already appeared.
        assertEquals("注销", phone.cloud.upload("RX72024A0001").get("status"));
        phone.tap("dialog_ok");
        phone.settle();
        assertTrue(phone.current instanceof DeviceSettingActivity);
    }
}
