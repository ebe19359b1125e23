package com.Util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.fh.util.ClientManager;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

import java.util.Locale;

/**
 * App language. The setting is the languageMode int stored in the "data" preferences by
 * SettingActivity: 1 Chinese, 3 Japanese, 4 Korean, 5 English, 6 French, 7 German, 8 Italian,
 * 10 Portuguese, 11 Spanish, 15 Polish, 16 Russian; -1 (or any other value) follows the system.
 * The same codes are the language numbers of the device's LANGUAGE topic.
 */
public class LangUtil {

    public static Locale getLanguage(int languageMode) {
        switch (languageMode) {
            case 1:
                return Locale.SIMPLIFIED_CHINESE;
            case 3:
                return Locale.JAPANESE;
            case 4:
                return Locale.KOREAN;
            case 5:
                return Locale.ENGLISH;
            case 6:
                return Locale.FRENCH;
            case 7:
                return Locale.GERMAN;
            case 8:
                return Locale.ITALIAN;
            case 10:
                return new Locale("pt");
            case 11:
                return new Locale("es");
            case 15:
                return new Locale("pl");
            case 16:
                return new Locale("ru");
            default:
                return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
    }

    /**
     * A context whose resources use the chosen app language; for attachBaseContext.
     */
    public static Context getContextLocale(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(getLanguage(getLanguageMode(base)));
        return base.createConfigurationContext(configuration);
    }

    /**
     * Sends the chosen language code to the device (LANGUAGE topic, "lag" parameter). When the app
     * follows the system, the code of the system language is sent, English if it has none.
     */
    public static void sendLanguageCodeToDevice(Context context) {
        int code = getLanguageMode(context);
        if (code == -1) {
            code = 5;
            String language = getLanguage(-1).getLanguage();
            for (int mode : new int[]{1, 3, 4, 6, 7, 8, 10, 11, 15, 16}) {
                if (getLanguage(mode).getLanguage().equals(language)) {
                    code = mode;
                    break;
                }
            }
        }
        SettingCmd cmd = new SettingCmd();
        cmd.setTopic("LANGUAGE");
        cmd.setOperation("PUT");
        cmd.setParams("lag", String.valueOf(code));
        ClientManager.getClient().tryToPut(cmd, new SendResponse() {
            @Override
            public void onResponse(Integer result) {
            }
        });
    }

    private static int getLanguageMode(Context context) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("languageMode", -1);
    }
}
