/*
 * Base contract for a component that reports its function type and can be destroyed.
 */
package com.jieli.bluetooth_connect.interfaces;

public interface IBluetoothBase {

    String getFunctionType();

    void destroy();
}
