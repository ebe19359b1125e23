// Stand-in for the JieLi stream SDK class (not served by any registry): a parsed command as
// UdpClientImpl fills it in (CTP id, command number, parameters).
package com.jieli.lib.stream.beans;

public class CmdInfo {
    private String ctpId;
    private String command;
    private String[] cmdParams;

    public void setCtpId(String ctpId) {
        this.ctpId = ctpId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCmdParams(String[] cmdParams) {
        this.cmdParams = cmdParams;
    }
}
