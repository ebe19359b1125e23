// Stand-in for the JieLi RCSP SDK class (not served by any registry): turns an RCSP frame into a command. An answer
// is read into the command it answers; a command the device starts is built by op code.
package com.jieli.jl_rcsp.tool.datahandles;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.custom.CustomCmd;
import com.jieli.jl_rcsp.model.command.streaming.StreamingCtrlCmd;
import com.jieli.jl_rcsp.tool.CommandHelper;

public class ParseHelper {

    public static CommandBase convert2Command(BluetoothDevice device, BasePacket packet) {
        if (packet == null) return null;
        boolean hasResponse = packet.getHasResponse() == 1;
        if (packet.getType() == 0) {
            CommandBase command = CommandHelper.getInstance().getCommandBase(device, packet);
            if (command == null) return null;
            command.setStatus(packet.getStatus());
            command.setResponseData(packet.getParamData());
            return command;
        }
        CommandBase command;
        switch (packet.getOpCode()) {
            case CustomCmd.OP_CODE:
                command = new CustomCmd(null, hasResponse);
                break;
            case StreamingCtrlCmd.OP_CODE:
                command = new StreamingCtrlCmd(null, hasResponse);
                break;
            default:
                command = new CommandBase(packet.getOpCode(), hasResponse);
                break;
        }
        command.setOpCodeSn(packet.getOpCodeSn());
        command.setParamData(packet.getParamData());
        return command;
    }
}
