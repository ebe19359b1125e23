// Stand-in for the JieLi DV SDK interface (not served by any registry): every CTP message the
// device sends, on the main thread.
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo data);
}
