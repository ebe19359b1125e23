// Stand-in for the JieLi DV SDK interface (not served by any registry): result of sending one CTP
// request, on the main thread: 1 (Code.SEND_SUCCESS) when the request was written to the device.
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer code);
}
