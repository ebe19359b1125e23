/*
 * Process-wide dispatcher that hands each CmdInfo passed to notify to every registered observer,
 * on the caller's thread.
 */
package com.alrenia.device.cmd;

import com.jieli.lib.dv.control.json.bean.CmdInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 自定义命令分发器
 */
public final class CommandBus implements IObservable<CmdInfo> {
    /**
     * A set, so duplicate registrations collapse into one.
     */
    private final Set<IObserver<CmdInfo>> mObservers = new CopyOnWriteArraySet<>();

    /**
     * The holder class creates the instance lazily, on the first getInstance call.
     */
    private static class Singleton {
        private static final CommandBus sInstance = new CommandBus();
    }

    public static CommandBus getInstance() {
        return Singleton.sInstance;
    }

    @Override
    public void register(IObserver<CmdInfo> observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregister(IObserver<CmdInfo> observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    @Override
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    @Override
    public void notify(CmdInfo cmdInfo) {
        // Callbacks run while the set's lock is held, so a register or unregister from another
        // thread waits until every observer has returned.
        synchronized (mObservers) {
            for (IObserver<CmdInfo> observer : mObservers) {
                observer.onCommand(cmdInfo);
            }
        }
    }
}
