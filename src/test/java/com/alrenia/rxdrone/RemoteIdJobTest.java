package com.alrenia.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Util.net.UomReporter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The drone's 0x58 remote-ID frames are unpacked and handed to the reporter; nothing in the
 * app sets a flight order id, so the reporter's own check ends them. Given one, they reach the
 * receiver signed.
 */
public class RemoteIdJobTest extends CloudJob {

    @Test
    public void theDronesRemoteIdFramesReachTheReporterWhoseOwnCheckEndsThemWithoutAFlightOrder() throws Exception {
        phone.cloud(null);
        phone.droneWifi("dv");
        fly();
        assertTrue(within(5000, () -> droneSaid("remote-ID reports every second")));
        phone.pump(2000);
        assertTrue(phone.cloud.reports().isEmpty());

        // what nothing in the app does: the reporter gets a flight order
        UomReporter.getInstance().setOrderId("order-1");
        assertTrue(within(5000, () -> !phone.cloud.reports().isEmpty()));
        byte[] report = phone.cloud.reports().get(0);
        assertEquals((byte) 0xFF, report[0]);
        assertTrue(new String(report, StandardCharsets.US_ASCII).contains("RX72024A0001"));
    }
}
