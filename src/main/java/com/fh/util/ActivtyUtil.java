package com.fh.util;

import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil {

    /**
     * Shows a short toast with the given text.
     */
    public static void openToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }
}
