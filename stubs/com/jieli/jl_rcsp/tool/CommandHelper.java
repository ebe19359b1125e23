// Stand-in for the JieLi RCSP SDK class (not served by any registry): keeps each sent command until its answer comes,
// so the answer is read into the same command object.
package com.jieli.jl_rcsp.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandHelper {
    private static volatile CommandHelper instance;
    private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

    public static CommandHelper getInstance() {
        if (instance == null) {
            synchronized (CommandHelper.class) {
                if (instance == null) {
                    instance = new CommandHelper();
                }
            }
        }
        return instance;
    }

    public void putCommandBase(BluetoothDevice device, CommandBase command) {
        commands.put(key(device, command.getId(), command.getOpCodeSn()), command);
    }

    public CommandBase getCommandBase(BluetoothDevice device, BasePacket packet) {
        return commands.get(key(device, packet.getOpCode(), packet.getOpCodeSn()));
    }

    public void removeCommandBase(BluetoothDevice device, BasePacket packet) {
        commands.remove(key(device, packet.getOpCode(), packet.getOpCodeSn()));
    }

    public void release() {
        commands.clear();
    }

    private static String key(BluetoothDevice device, int opCode, int sn) {
        return (device == null ? "" : device.getAddress()) + "/" + opCode + "/" + sn;
    }
}
