package com.alrenia.device.cmd;

/**
 * 可观察接口
 *
 * @param <T> 指令或事件
 * @see IObserver
 */
public interface IObservable<T> {
    /**
     * 注册事件通知
     *
     * @param observer 事件观察者
     */
    void register(IObserver<T> observer);

    /**
     * 反注册事件通知
     *
     * @param observer 事件观察者
     */
    void unregister(IObserver<T> observer);

    /**
     * 反注册全局事件通知
     */
    void unregisterAll();

    /**
     * 发送通知
     *
     * @param data 数据
     */
    void notify(T data);
}
