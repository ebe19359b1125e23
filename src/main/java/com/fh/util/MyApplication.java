package com.fh.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the control screens that were opened. Entries are weak, so a finished screen
 * is not kept alive by it.
 */
public class MyApplication {

    private static MyApplication instance;
    private final List<WeakReference<Activity>> activityList = new ArrayList<>();

    private MyApplication() {
    }

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityList.add(new WeakReference<>(activity));
    }
}
