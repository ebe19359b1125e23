// Stand-in for the JieLi stream SDK interface (not served by any registry): AVIStreamer's
// recording events.
package com.jieli.lib.stream.interfaces;

public interface OnRecordListener {
    void onStart(String path);

    void onCompletion(String path, boolean isBackType, boolean isMovie);

    void onError(int code, String msg);
}
