/*
 * Returns a short random identifier for this installation. It is created on first use, saved in
 * private SharedPreferences, and then cached in memory for the rest of the process.
 */
package com.Util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class InstallationUUID {
    private static final String PREFS_NAME = "app_install_prefs";
    private static final String KEY_UUID = "installation_uuid";

    /**
     * volatile, so the unlocked first check in the double-checked lock sees a fully published
     * value.
     */
    private static volatile String cachedUUID; // 缓存UUID

    private static final String ALLOWED_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "abcdefghijklmnopqrstuvwxyz" +
                    "0123456789";

    public static String getInstallationUUID(Context context) {
        if (cachedUUID == null) { // 双重检查锁定提升性能
            synchronized (InstallationUUID.class) {
                if (cachedUUID == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    String storedUUID = prefs.getString(KEY_UUID, null);

                    if (storedUUID == null) {
                        SecureRandom random = new SecureRandom();
                        storedUUID = generateRandomString(8, random); // 生成8位安全随机字符串
                        // apply writes in the background, but the value is cached below at once,
                        // so the same id is returned right away.
                        prefs.edit().putString(KEY_UUID, storedUUID).apply();
                    }

                    cachedUUID = storedUUID;
                }
            }
        }
        return cachedUUID;
    }

    // 安全随机字符串生成器
    private static String generateRandomString(int length, SecureRandom random) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 8 characters is drawn uniformly from 62 symbols, giving 62^8 possible
            // ids.
            sb.append(ALLOWED_CHARS.charAt(random.nextInt(ALLOWED_CHARS.length())));
        }
        return sb.toString();
    }
}
