/*
 * Each put and remove edits one key and saves with apply(), which updates the in-memory values at
 * once and writes the file in the background, so a read right after sees the change.
 */
package com.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrenia.rxdrone.MainApplication;

/**
 * SharedPreferences facade. The Context overloads use the app's default preferences file, the
 * String overloads a named file of the application.
 */
public class PreferencesHelper {

    public static SharedPreferences getSharedPreferences(Context context) {
        // Going through the application context keeps the file the same whichever Activity or
        // Service calls.
        Context app = context.getApplicationContext();
        // The same file name Android's default shared preferences use, so both read the same
        // values.
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        // Named files need no caller Context; they are opened through MainApplication's
        // application object.
        return MainApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putIntValue(String name, String key, int value) {
        getSharedPreferences(name).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    public static void remove(String name, String key) {
        getSharedPreferences(name).edit().remove(key).apply();
    }
}
