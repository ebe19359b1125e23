/*
 * Launch screen that routes to the first-run screen or the main screen. On Android 12 and later it
 * installs the system splash screen and navigates when its exit animation callback fires; earlier
 * releases show a layout and navigate after a 1000 ms delay.
 */
package com.alrenia.rxdrone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.Util.PreferencesHelper;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The starting theme is applied before super.onCreate so the window is built with it.
        setTheme(R.style.Theme_App_Starting);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // 1. 检测系统版本，兼容 Android 12+ 启动屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 及以上使用系统启动屏
            SplashScreen.installSplashScreen(this)
                    .setOnExitAnimationListener(splashScreenViewProvider -> {
                        // 启动屏动画结束后，跳转到主页
                        startMainActivity();
                        // The splash view is removed only after navigation has started.
                        splashScreenViewProvider.remove();
                    });
        } else {
            // 旧版本系统（Android < 12）使用自定义 Splash 页
            setContentView(R.layout.activity_splash);

            // 延迟跳转，模拟启动等待时间
            new Handler(Looper.getMainLooper()).postDelayed(this::startMainActivity, 1000);
        }
    }

    /**
     * 根据是否第一次进应用决定跳转
     */
    private void startMainActivity() {
        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
        // A missing key reads as true, so a fresh install goes to FlashActivity until something
        // stores false; both branches finish this activity so Back does not return to it.
        boolean firstinstall = sharedPreferences.getBoolean("first_install", true);
        if (firstinstall) {
            startActivity(new Intent(SplashActivity.this, FlashActivity.class));
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
