// Stand-in for the JieLi DV SDK class (not served by any registry): one CTP message, a topic, an
// operation (PUT, GET or NOTIFY), the device's error type (0 = none) and string parameters.
package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

public class CmdInfo {
    protected String topic;
    protected String operation;
    protected int errorType;
    protected ArrayMap<String, String> params;

    public String getTopic() {
        return topic;
    }

    public String getOperation() {
        return operation;
    }

    public int getErrorType() {
        return errorType;
    }

    /** null when the message carried no parameters. */
    public ArrayMap<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "{topic=" + topic + ", operation=" + operation + ", errorType=" + errorType
                + ", params=" + params + "}";
    }
}
