/*
 * Callback that receives each command or event an observable publishes.
 */
package com.alrenia.device.cmd;

/**
 * 命令观察者
 */
public interface IObserver<T> {
    void onCommand(T t);
}
