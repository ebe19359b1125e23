/*
 * Shared base for the library's Bluetooth modules: construction fails unless BluetoothCore has
 * been initialized, and context and options are read from BluetoothCore on each call rather than
 * stored here. Subclasses guard operations with checkBtEnvIsInvalid, which returns true when the
 * device is null, the connect permission is missing, or Bluetooth is off. Timeouts are scheduled
 * on a Handler keyed by message code, cancelling any pending message with the same code.
 */
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

class BluetoothBase {
    protected final String TAG = getClass().getSimpleName();

    protected static final int OPERATION_TIMEOUT = 6000;

    public BluetoothBase() {
        // Throws before logging, so no subclass instance can exist until BluetoothCore.init has
        // set the init flag; after BluetoothCore.release clears it, new instances fail again.
        if (!BluetoothCore.isInit()) {
            throw new RuntimeException("Not initialized. Please call BluetoothCore#init method at first.");
        }
        JL_Log.d(TAG, "init", "clazz : " + this);
    }

    /**
     * 获取当前库的配置信息
     *
     * @return BluetoothOption
     */
    public BluetoothOption getBluetoothOption() {
        return BluetoothCore.getOption();
    }

    /**
     * 获取当前的Context
     *
     * @return context
     */
    public Context getContext() {
        return BluetoothCore.getContext();
    }

    protected boolean isBtConnectPermissionDenied() {
        return !ConnectUtil.isHasConnectPermission(getContext());
    }

    protected boolean isBtScanPermissionDenied() {
        return !ConnectUtil.isHasScanPermission(getContext());
    }

    /**
     * 在主线程上执行
     *
     * @param runnable 执行任务
     */
    protected void runOnMainThread(Handler handler, Runnable runnable) {
        if (runnable == null) return;
        // Compares thread ids to run the task inline on the main thread; from any other thread it
        // is posted to handler, which must then be non-null and bound to the main looper for the
        // task to run there.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * 执行超时任务
     *
     * @param handler 处理者
     * @param what    标记位
     * @param obj     要携带的数据
     * @param delay   延迟(毫秒)
     */
    protected void executeTimeoutTask(Handler handler, int what, BluetoothDevice obj, long delay) {
        // Cancelling first keeps at most one pending message per what on this handler, so
        // re-arming restarts the timer: a call with delay 6000 and another 2000 ms later fires
        // once, 6000 ms after the second call. A delay of zero or less still goes through the
        // queue rather than running inline.
        handler.removeMessages(what);
        Message message = handler.obtainMessage(what, obj);
        if (delay > 0) {
            handler.sendMessageDelayed(message, delay);
        } else {
            handler.sendMessage(message);
        }
    }

    /**
     * 移除超时任务
     *
     * @param handler 处理者
     * @param what    标记位
     */
    protected void removeTimeoutTask(Handler handler, int what) {
        handler.removeMessages(what);
    }

    /**
     * 获取远端蓝牙设备对象
     *
     * @param address 地址
     * @return device
     */
    protected BluetoothDevice getRemoteDevice(String address) {
        return BluetoothUtil.getRemoteDevice(getContext(), address);
    }

    protected String printDeviceInfo(BluetoothDevice device, boolean isDetail) {
        return BluetoothUtil.printBtDeviceInfo(getContext(), device, isDetail);
    }

    protected String printDeviceInfo(BluetoothDevice device) {
        return printDeviceInfo(device, true);
    }

    /**
     * 判断蓝牙环境是否可用
     *
     * @return true：不可用；false：可用
     */
    protected boolean checkBtEnvIsInvalid(String method, BluetoothDevice device) {
        return checkBtEnvIsInvalid(method, false, device);
    }

    /**
     * 判断蓝牙环境是否可用
     *
     * @return true：不可用；false：可用
     */
    protected boolean checkBtEnvIsInvalid(String method, boolean skipBt, BluetoothDevice device) {
        // A null device is reported before permissions or adapter state are checked.
        if (device == null) {
            JL_Log.w(TAG, method, "Invalid device.");
            return true;
        }
        return checkBtEnvIsInvalid(method, skipBt);
    }

    /**
     * 判断蓝牙环境是否可用
     *
     * @return true：不可用；false：可用
     */
    protected boolean checkBtEnvIsInvalid(String method) {
        return checkBtEnvIsInvalid(method, false);
    }

    /**
     * 判断蓝牙环境是否可用
     *
     * @return true：不可用；false：可用
     */
    protected boolean checkBtEnvIsInvalid(String method, boolean skipBt) {
        // Permission is checked first and cannot be skipped; skipBt only bypasses the
        // adapter-enabled check, so with skipBt true the result depends on the connect permission
        // alone.
        if (isBtConnectPermissionDenied()) {
            JL_Log.w(TAG, method, "Missing Bluetooth Connect Permission.");
            return true;
        }
        if (!skipBt && !BluetoothUtil.isBluetoothEnable()) {
            JL_Log.w(TAG, method, "Bluetooth is off.");
            return true;
        }
        return false;
    }
}
