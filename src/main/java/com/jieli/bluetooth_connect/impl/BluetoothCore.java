/*
 * Holds the library's process-wide state in static fields: the application context, the active
 * BluetoothOption and a volatile init flag. init must run before getInstance or before any
 * BluetoothBase subclass is created, since both constructors throw while the flag is false.
 * getBluetoothFunction maps a key string to one module singleton. release tears those modules
 * down, closes the task manager and clears the context, flag and instance, so init has to be
 * called again.
 */
package com.jieli.bluetooth_connect.impl;

import android.content.Context;

import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper;
import com.jieli.bluetooth_connect.interfaces.IBluetoothBase;
import com.jieli.bluetooth_connect.tool.task.TaskManager;
import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

/**
 * <p>蓝牙库内核</p>
 *
 */
public class BluetoothCore {
    private static final String TAG = BluetoothCore.class.getSimpleName();

    /**
     * 蓝牙库内核实例
     */
    private static volatile BluetoothCore instance;

    /**
     * 上下文
     */
    private static Context context;

    /**
     * 是否有初始化
     */
    private static volatile boolean isInit = false;

    /**
     * 配置文件
     */
    private static BluetoothOption mOption = BluetoothOption.createDefaultOption();

    /**
     * 获取实例
     *
     * @return 蓝牙库内核实例
     */
    public static BluetoothCore getInstance() {
        // Double-checked locking on the volatile instance field creates at most one core; if init
        // has not run, the constructor throws and instance stays null.
        if (instance == null) {
            synchronized (BluetoothCore.class) {
                if (instance == null) {
                    instance = new BluetoothCore();
                }
            }
        }
        return instance;
    }

    public static boolean isInit() {
        return isInit;
    }

    public static void init(Context context, BluetoothOption option) {
        BluetoothCore.context = ConnectUtil.checkNotNull(context);
        setOption(option);
        JL_Log.i(TAG, "init", ConnectUtil.formatString("Lib name = v%s(%d),\n ",
                BluetoothConstant.getLibVersionName(), BluetoothConstant.getLibVersionCode(), option));
        // Set last: because isInit is volatile, a thread that reads it as true also sees the
        // context and option assigned above it.
        isInit = true;
    }

    /**
     * 获取当前的Context
     *
     * @return context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 获取当前的配置文件
     *
     * @return 当前的配置文件
     */
    public static BluetoothOption getOption() {
        return mOption;
    }

    /**
     * 设置配置文件
     *
     * @param option 参数配置
     */
    public static void setOption(BluetoothOption option) {
        // Can be called after init to replace the option for the whole library;
        // BluetoothBase.getBluetoothOption reads this field on each call rather than caching it.
        JL_Log.d(TAG, "setOption", "" + option);
        mOption = ConnectUtil.checkNotNull(option);
    }

    private BluetoothCore() {
        if (!isInit()) {
            throw new RuntimeException("`init` method must be called first");
        }
    }

    /**
     * 获取当前的蓝牙功能
     *
     * @param funcName 蓝牙功能标识
     * @return IBluetoothBase
     */
    public IBluetoothBase getBluetoothFunction(String funcName) {
        IBluetoothBase impl = null;
        // Keys are matched exactly and case-sensitively; an unknown key leaves impl null, and a
        // null funcName makes the String switch throw NullPointerException.
        switch (funcName) {
            case "ble":
                impl = BluetoothBle.getInstance();
                break;
            case "spp":
                impl = BluetoothSpp.getInstance();
                break;
            case "discovery":
                impl = BluetoothDiscovery.getInstance();
                break;
            case "bound":
                impl = BluetoothPair.getInstance();
                break;
            case "bluetooth":
                impl = BluetoothManager.getInstance();
                break;
            case "history":
                impl = HistoryRecordDbHelper.getInstance();
                break;
            case "classic":
                impl = BluetoothBrEdr.getInstance();
                break;
        }
        return impl;
    }

    public void release() {
        // Returns without touching any module when not initialized, so a second release in a row
        // does nothing.
        if (!isInit()) return;
        BluetoothDiscovery.getInstance().destroy();
        BluetoothPair.getInstance().destroy();
        BluetoothBle.getInstance().destroy();
        BluetoothSpp.getInstance().destroy();
        BluetoothBrEdr.getInstance().destroy();
        HistoryRecordDbHelper.getInstance().destroy();
        BluetoothManager.getInstance().destroy();
        TaskManager.getInstance().close();
        // After these are cleared, getInstance and BluetoothBase constructors throw until init is
        // called again; mOption keeps its last value until init replaces it.
        context = null;
        isInit = false;
        instance = null;
    }

}
