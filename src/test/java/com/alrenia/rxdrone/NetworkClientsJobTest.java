package com.alrenia.rxdrone;

import static org.junit.Assert.assertNotNull;

import com.Util.net.NetworkClientHelper;
import com.Util.net.OtaService;

import org.junit.Test;

/** After agreeing, the network helper keeps its Wi-Fi and mobile clients and OtaService starts. */
public class NetworkClientsJobTest extends CloudJob {

    @Test
    public void agreeingKeepsTheWifiAndMobileClientsAndStartsTheOtaService() throws Exception {
        phone.cloud(null);
        phone.joinWifi("Home", "192.168.1.1", "192.168.1.20");
        agree();

        // These checks run as soon as agree returns, with no waiting, so the clients and the
        // service must already exist by then.
        assertNotNull(NetworkClientHelper.getClient(NetworkClientHelper.NetworkType.DRONE_WIFI));
        assertNotNull(NetworkClientHelper.getClient(NetworkClientHelper.NetworkType.CELLULAR));
        assertNotNull(OtaService.getInstance());
    }
}
