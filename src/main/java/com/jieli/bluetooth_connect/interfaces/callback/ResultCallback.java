/*
 * Generic callback that receives either a typed result or an error code with a message.
 */
package com.jieli.bluetooth_connect.interfaces.callback;

public interface ResultCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}
