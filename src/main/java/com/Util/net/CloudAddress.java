package com.Util.net;

import okhttp3.HttpUrl;

/**
 * The cloud address setting. The code names each cloud service by its own https host (the
 * firmware check, the vendor API, the registration API and page, the remote-ID receiver, the
 * fly-zone sources); the system property rxdrone.cloud.url, when set to a base such as
 * http://127.0.0.3:8000, takes the place of scheme, host and port for every request to another
 * host, keeping path and query, so that a run talks to a cloud stand-in on this machine. Unset, as
 * on a phone, the addresses the code names stay.
 */
public final class CloudAddress {

    public static final String PROPERTY = "rxdrone.cloud.url";

    private CloudAddress() {
    }

    /** The address to request in place of url; url itself when the setting is unset or url is not http(s). */
    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        HttpUrl target = url == null ? null : HttpUrl.parse(url);
        HttpUrl to = base == null ? null : HttpUrl.parse(base);
        if (target == null || to == null || target.host().equals(to.host()) && target.port() == to.port()) {
            return url;
        }
        return target.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }
}
