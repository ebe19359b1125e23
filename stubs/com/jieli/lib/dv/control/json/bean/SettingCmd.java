// Stand-in for the JieLi DV SDK class (not served by any registry): a CTP request with string
// parameters (usually a PUT).
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

public class SettingCmd extends RequestCmd {

    public void setParams(String key, String value) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        params.put(key, value);
    }

    public void setParams(ArrayMap<String, String> params) {
        this.params = params;
    }
}
