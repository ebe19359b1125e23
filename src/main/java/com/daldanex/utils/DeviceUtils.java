/*
 * Keeps one shared instance that stores the Context passed to the first getInstance call. Later
 * calls return that same instance and ignore their argument, since the check only creates it while
 * the field is null.
 */
package com.daldanex.utils;

import android.content.Context;

public class DeviceUtils {

    public static DeviceUtils deviceUtils;

    Context context;


    private DeviceUtils(Context context){
        this.context=context;
    }

    public static synchronized  DeviceUtils getInstance(Context context){
        if(deviceUtils==null)
            deviceUtils=new DeviceUtils(context);
        return deviceUtils;
    }


    public void goBrowser(String url){

    }

    public boolean isAppInstalled(String uri) {
        return false;
    }


    public boolean goOtherApp(String packageName){
       return true;
    }


    public String isAppsInstalled(){
        return null;
    }




}
