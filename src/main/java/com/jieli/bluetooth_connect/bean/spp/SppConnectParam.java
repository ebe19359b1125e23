/*
 * SPP connect settings: an ordered list of UUIDs, seeded with BluetoothConstant.UUID_SPP, plus
 * getType, which returns a fixed 1.
 */
package com.jieli.bluetooth_connect.bean.spp;

import com.jieli.bluetooth_connect.bean.base.ConnectParam;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SPP连接参数
 */
public class SppConnectParam extends ConnectParam {
    private final List<UUID> sppUUIDs;

    public SppConnectParam() {
        sppUUIDs = new ArrayList<>();
        sppUUIDs.add(BluetoothConstant.UUID_SPP);
    }

    public List<UUID> getSppUUIDs() {
        return sppUUIDs;
    }

    /**
     * When the list is empty, this puts the default UUID back before reading index 0, so it never
     * fails on an empty list but can change the list.
     */
    public UUID getFirstUUID() {
        if (sppUUIDs.isEmpty()) {
            sppUUIDs.add(BluetoothConstant.UUID_SPP);
        }
        return sppUUIDs.get(0);
    }

    /**
     * The new object's constructor already holds the default UUID, so the copy is cleared first; a
     * source list [A, B] gives [A, B], not [UUID_SPP, A, B].
     */
    public SppConnectParam cloneObj() {
        SppConnectParam sppConnectParam = new SppConnectParam();
        sppConnectParam.getSppUUIDs().clear();
        sppConnectParam.getSppUUIDs().addAll(sppUUIDs);
        return sppConnectParam;
    }


    @Override
    public String toString() {
        return "SppConnectParam{" +
                "sppUUID=" + sppUUIDs +
                '}';
    }

    @Override
    public int getType() {
        return 1;
    }
}
