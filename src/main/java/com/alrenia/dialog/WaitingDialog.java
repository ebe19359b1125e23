package com.alrenia.dialog;

import android.app.Dialog;
import android.content.Context;

import com.alrenia.rxdrone.R;

/**
 * 等待框: a spinner with a "please wait" line, closed by its owner (see PwdDialog).
 */
public class WaitingDialog extends Dialog {

    public WaitingDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_waiting);
        setCancelable(false);
    }
}
