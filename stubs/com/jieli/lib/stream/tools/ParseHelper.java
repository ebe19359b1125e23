// Stand-in for the JieLi stream SDK class (not served by any registry): reads the device version
// text, a JSON object whose "firmware_version" names the firmware.
package com.jieli.lib.stream.tools;

import android.text.TextUtils;

import com.jieli.lib.stream.beans.DeviceVersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseHelper {

    /** Returns null for empty text or text that is not such an object. */
    public static DeviceVersionInfo parseDeviceVersionText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            DeviceVersionInfo info = new DeviceVersionInfo();
            info.setFirmwareVersion(json.optString("firmware_version", null));
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
