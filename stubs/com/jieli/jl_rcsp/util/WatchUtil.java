// Stand-in for the JieLi RCSP SDK class (not served by any registry): reports a failed operation.
package com.jieli.jl_rcsp.util;

import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.model.base.BaseError;

public class WatchUtil {

    public static <T> void callbackOperationFailed(String tag, String method, OnOperationCallback<T> callback, BaseError error) {
        JL_Log.w(tag, method, "" + error);
        if (callback != null) callback.onFailed(error);
    }
}
