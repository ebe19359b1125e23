/*
 * Finds the registration help screen's identity QR, reads the pixels of the bitmap it shows and
 * decodes them with ZXing, then compares the decoded JSON with the drone's expected product
 * record. It then taps the code and checks that the zoom layout is visible, taps that layout and
 * the download link, and checks the view intent that was started.
 */
package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fh.hdutil.UomStateManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

/** The drone's identity QR code, built from its description, zooms on tap; "download app" opens the app's page. */
public class IdentityQrJobTest extends CloudJob {

    @Test
    public void theDronesIdentityQrShowsAndZoomsAndDownloadAppOpensTheRegistrationAppPage() throws Exception {
        phone.cloud(null);
        phone.droneWifi("dv");
        registrationScreen();

        // The code is read back from the bitmap the ImageView actually holds, so the check covers
        // both the encoding and what the screen shows.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) phone.current.findViewById(R.id.uom_help_drone_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the ARGB pixels' luminance into dark and light modules before
        // QRCodeReader decodes them; a bitmap with no readable code makes decode throw, which
        // fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("{\"uom_properties\":{\"product_id\":\"RX72024A0001\",\"type\":\"uom_product_info\",\"usccode\":\"MK0001\","
                + "\"product_type\":\"RX720\",\"product_sn\":\"RX72024A0001\"}}", text);

        phone.tap("uom_help_drone_qr");
        assertEquals(View.VISIBLE, phone.current.findViewById(R.id.uom_help_droneqr_zoom_layout).getVisibility());
        phone.tap("uom_help_droneqr_zoom_layout");
        phone.tap("uom_help_downlioad_tv");
        // getNextStartedActivity takes the earliest intent Robolectric recorded for this activity
        // and not yet taken.
        Intent page = shadowOf(phone.current).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://uom.caac.gov.cn/#/app-about", page.getDataString());
    }
}
