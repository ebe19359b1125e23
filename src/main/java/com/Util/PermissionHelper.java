/*
 * Callers pass a PermissionGroup code to getPermissionsForGroup to get the permission names for
 * the running device, and hasPermissionsForGroup checks each name with ContextCompat, answering
 * true only when all are granted. Both storage groups fall back to getStoragePermissions below
 * Android 13, so photos, videos and music then ask for the same permissions.
 */
package com.Util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Runtime permissions of the app, grouped by feature. The permissions of a group depend on the
 * API level: media reads are split by type from Android 13, Bluetooth needs SCAN and CONNECT
 * from Android 12.
 */
public class PermissionHelper {

    /**
     * Plain int codes, not an enum; any other value reaches the default branch of
     * getPermissionsForGroup.
     */
    public static class PermissionGroup {
        public static final int LOCATION = 1;
        public static final int STORAGE_MEDIA = 2;
        public static final int STORAGE_MUSIC = 3;
        public static final int BLUETOOTH = 4;
    }

    public static String[] getPermissionsForGroup(int group) {
        switch (group) {
            case PermissionGroup.LOCATION:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case PermissionGroup.STORAGE_MEDIA:
                // TIRAMISU is Android 13, where images and video each need their own read
                // permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                }
                return getStoragePermissions();
            case PermissionGroup.STORAGE_MUSIC:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
                }
                return getStoragePermissions();
            case PermissionGroup.BLUETOOTH:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                }
                return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
            default:
                // An unknown group asks for nothing, so hasAllPermissions gets an empty array and
                // returns true without checking.
                return new String[0];
        }
    }

    private static String[] getStoragePermissions() {
        // From Android 10 (Q) only read access is requested; below it, write access is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns at the first permission not granted; the rest are not checked.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissionsForGroup(Context context, int group) {
        return hasAllPermissions(context, getPermissionsForGroup(group));
    }
}
