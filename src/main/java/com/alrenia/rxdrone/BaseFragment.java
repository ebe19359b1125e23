/*
 * Base fragment that, on creation, looks up the application singleton and creates the shared
 * WifiHelper only once the user has agreed. It also carries an optional Bundle for passing data
 * in, and reports orientation from the display's real pixel size.
 */
package com.alrenia.rxdrone;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.Util.WifiHelper;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;

/**
 * 基础碎片
 *
 */
public class BaseFragment extends Fragment implements IConstant, IActions {
    public String TAG = getClass().getSimpleName();//log 日志TAG
    public MainApplication mApplication;
    public WifiHelper mWifiHelper;
    private Bundle bundle;//传送数据


    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        // Both fields stay null when the fragment has no activity, and mWifiHelper also stays null
        // until isHasAgree is true, so subclasses must null-check it.
        if(getActivity()!=null){
            mApplication = MainApplication.getApplication();
            if(mApplication.isHasAgree){
                mWifiHelper = WifiHelper.getInstance(mApplication);
            }

        }
    }


    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }


    protected int getScreenOrientation() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        // Compares real display pixels rather than the configuration, and equal sides count as
        // landscape; for example, 1080x2340 gives portrait.
        return dm.widthPixels < dm.heightPixels ?
                Configuration.ORIENTATION_PORTRAIT :
                Configuration.ORIENTATION_LANDSCAPE;
    }
}
