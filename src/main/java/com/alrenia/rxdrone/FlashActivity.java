/*
 * Splash screen that decides, on each resume, whether to show the user agreement or go to
 * MainActivity. A missing or true "first_install" preference shows the agreement dialog; either
 * button stores the choice, clears that flag and opens MainActivity, while its text links open
 * localized HTML assets in a PdfDialog. Otherwise a one-second delayed Runnable on mHandler opens
 * MainActivity and finishes this screen. Pending callbacks are cleared before each post and on
 * destroy.
 */
package com.alrenia.rxdrone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.Util.PreferencesHelper;
import com.alrenia.dialog.PdfDialog;
import com.alrenia.dialog.UserAgreementDialog;

import java.util.Locale;

/**
 * 启动界面
 *
 */
public class FlashActivity extends Activity {
    private static final String TAG = "FlashActivity";
    Handler mHandler;
    private UserAgreementDialog userAgreementDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume with a default of true, so a fresh install, or returning before
        // either button was pressed, shows the dialog again.
        boolean isFirstInstall = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getBoolean("first_install", true);
        if(isFirstInstall){
            showUserDialog();
        }else{
            // Drops any earlier pending launch, so repeated resumes queue only one MainActivity
            // start.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(FlashActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            },1 * 1000);//延迟1秒
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // Cancels a pending delayed launch so it cannot start MainActivity after this activity is
        // gone.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }




    /**
     * 显示用户协议
     */
    private void showUserDialog(){

        // Built once and reused; the listener dismisses it through this field.
        if(userAgreementDialog == null){
            userAgreementDialog = new UserAgreementDialog(this, new UserAgreementDialog.OnUserAgreementListener() {
                @Override
                public void onNegativeClick() {
                    userAgreementDialog.dismiss();
                    // Declining still clears first_install, so the dialog is not shown again, but
                    // it leaves the application's isHasAgree flag untouched.
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", false);
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "first_install", false);
                    Intent i = new Intent(FlashActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

                @Override
                public void onPositiveClick() {
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", true);
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "first_install", false);
                    // Also set in memory, so fragments created later in this process get a
                    // WifiHelper in BaseFragment.onCreate without rereading preferences.
                    MainApplication.getApplication().isHasAgree = true;

                    userAgreementDialog.dismiss();
                    Intent i = new Intent(FlashActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }

                @Override
                public void onTextClick(int index) {
                    Locale locale;
                    boolean isChinese = false;

                    // System resources give the device locale, not any per-app override.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // API 24 or higher (Android 7.0+)
                        locale = Resources.getSystem().getConfiguration().getLocales().get(0);
                    } else {
                        //noinspection deprecation
                        locale = Resources.getSystem().getConfiguration().locale;
                    }
                    String languageTag = locale.getLanguage() + "-" + locale.getCountry();

                    // Matches on either part: "zh-TW" and "en-CN" both count as Chinese, while
                    // "en-US" does not.
                    if(languageTag.contains("zh")||languageTag.contains("CN")){
                        isChinese = true;
                    }

                    // Index 1 opens the agreement and index 2 the policy page; any other index
                    // does nothing.
                    if(index ==1){
                        String assetName =  "";
                        if(isChinese) {
                             assetName = "user_agreement.html";
                        }else{
                            assetName = "user_agreement_en.html";
                        }

                        // HTML 格式的 assets 文件名
                        PdfDialog htmlViewerDialog = new PdfDialog(
                                FlashActivity.this,
                                assetName
                        );
                        htmlViewerDialog.show();
                        return;
                    }

                    if(index ==2){
                        String assetName =  "";
                        if(isChinese){
                            assetName = "user_policy_hf.html";
                        }else{
                            assetName = "user_policy_en.html";
                        }

                        // HTML 格式的 assets 文件名
                        PdfDialog htmlViewerDialog = new PdfDialog(
                                FlashActivity.this,
                                assetName
                        );
                        htmlViewerDialog.show();
                        return;
                    }
                }
            });
        }

        // Guards against showing the dialog twice when onResume runs again while it is open.
        if(!userAgreementDialog.isShowing()){
            userAgreementDialog.show();
        }

    }

}
