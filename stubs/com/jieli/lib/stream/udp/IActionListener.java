// Stand-in for the JieLi stream SDK interface (not served by any registry): a result callback.
package com.jieli.lib.stream.udp;

public interface IActionListener<T> {
    void onSuccess(T result);

    void onError(int code, String msg);
}
