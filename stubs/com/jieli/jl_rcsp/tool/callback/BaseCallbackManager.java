// Stand-in for the JieLi RCSP SDK class (not served by any registry): a list of callbacks that events are handed to,
// on the given handler's thread unless the caller asks for the current one.
package com.jieli.jl_rcsp.tool.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseCallbackManager<T> {
    private final Handler handler;
    private final List<T> callbacks = new CopyOnWriteArrayList<>();

    public BaseCallbackManager(Handler handler) {
        this.handler = handler;
    }

    public void registerCallback(T callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterCallback(T callback) {
        callbacks.remove(callback);
    }

    public void release() {
        callbacks.clear();
    }

    protected void callbackEvent(CallbackImpl<T> impl) {
        callbackEvent(impl, true);
    }

    protected void callbackEvent(CallbackImpl<T> impl, boolean isInHandlerThread) {
        Runnable runnable = () -> {
            for (T callback : callbacks) {
                impl.onCallback(callback);
            }
        };
        if (!isInHandlerThread || Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public interface CallbackImpl<T> {
        void onCallback(T callback);
    }
}
