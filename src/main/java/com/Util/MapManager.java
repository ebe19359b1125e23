package com.Util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;

/**
 * Privacy compliance of the AMap SDK: the SDK must be told that the privacy policy was shown and
 * whether the user agreed before the map screen starts locating.
 */
public class MapManager {

    public void setAgreePrivacy(Context context, boolean agree) {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, agree);
    }
}
