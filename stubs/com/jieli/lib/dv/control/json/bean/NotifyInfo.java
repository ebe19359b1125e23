// Stand-in for the JieLi DV SDK class (not served by any registry): a CTP message received from
// the device (a reply to a request or a notification of its own).
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

public class NotifyInfo extends CmdInfo {

    public NotifyInfo(String topic, String operation, int errorType, ArrayMap<String, String> params) {
        this.topic = topic;
        this.operation = operation;
        this.errorType = errorType;
        this.params = params;
    }
}
