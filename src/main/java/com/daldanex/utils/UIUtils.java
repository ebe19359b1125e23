package com.daldanex.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Application-wide context for views and adapters that have none at hand. init is called once from
 * MainApplication.onCreate.
 */
public class UIUtils {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int dp2px(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
