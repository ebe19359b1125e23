// Stand-in for the JieLi DV SDK class (not served by any registry): a CTP request without
// parameters (usually a GET).
package com.jieli.lib.dv.control.json.bean;

public class RequestCmd extends CmdInfo {

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
