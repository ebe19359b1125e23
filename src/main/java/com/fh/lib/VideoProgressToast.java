package com.fh.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alrenia.rxdrone.R;

/**
 * Shows the seek direction (4138 forward, 4139 backward) and the time sought to in a toast.
 */
public class VideoProgressToast {
    private static final int OP_FAST_FORWARD = 4138;
    private final Toast mToast;
    private final View mForward;
    private final View mBackward;
    private final TextView mTime;

    public VideoProgressToast(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_video_progress, null);
        mForward = view.findViewById(R.id.view_video_fast_forward);
        mBackward = view.findViewById(R.id.view_video_fast_backward);
        mTime = view.findViewById(R.id.view_video_tv);
        mToast = new Toast(context);
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void show(int op, String time) {
        boolean forward = op == OP_FAST_FORWARD;
        mForward.setVisibility(forward ? View.VISIBLE : View.GONE);
        mBackward.setVisibility(forward ? View.GONE : View.VISIBLE);
        mTime.setText(time);
        mToast.show();
    }
}
