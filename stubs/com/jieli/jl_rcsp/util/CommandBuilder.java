// Stand-in for the JieLi RCSP SDK class (not served by any registry): builds the custom command (op 0xF0).
package com.jieli.jl_rcsp.util;

import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.custom.CustomCmd;

public class CommandBuilder {

    public static CommandBase buildCustomCmd(byte[] data) {
        return new CustomCmd(data, true);
    }

    public static CommandBase buildCustomCmdWithoutResponse(byte[] data) {
        return new CustomCmd(data, false);
    }
}
