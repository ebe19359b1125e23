/*
 * Switches the app's display language and reports whether the system language is Chinese.
 * setLanguage maps an index to a Locale, and shiftLanguage applies it to the wrapped context's
 * base Resources, to the system Resources and to the JVM default locale, so resources read
 * afterward resolve against it.
 */
package com.fh.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class SettingChange {

	private Locale english = new Locale("en");
	private Locale chinese = new Locale("zh");
	private Locale German = new Locale("de");
	private Locale French = new Locale("fr");
	ContextWrapper contextWrapper;

	public SettingChange(Context context) {
		contextWrapper = new ContextWrapper(context);
	}


	/**
	 * Only sets the locale on the given Configuration; the caller must pass it to
	 * Resources.updateConfiguration for it to apply.
	 */
	public void updateConfiguration(Configuration conf, Locale locale) {
		conf.setLocale(locale);
	}

	/**
	 * Reads the system configuration, not the app's, and builds "language-COUNTRY" from the first
	 * locale on API 24+ or the single locale before it. A match on "CN" or "zh" anywhere returns
	 * true, so "zh-TW" and "en-CN" both count.
	 */
	public boolean getCountry() {
		String country = null;
		Configuration config = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			config = Resources.getSystem().getConfiguration();
			country = config.getLocales().get(0).getLanguage() + "-" + config.getLocales().get(0).getCountry();
		} else {
			config = Resources.getSystem().getConfiguration();
			country = config.locale.getLanguage() + "-" + config.locale.getCountry();
		}
		if (country.contains("CN") || country.contains("zh")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Index 0 switches to Chinese only if the current locale is not already Chinese; 1 to 6 pick
	 * English, German, French (France), Japanese (Japan), Italian and Russian (Russia); any other
	 * index changes nothing.
	 */
	public void setLanguage(int language) {
		Locale locale = contextWrapper.getResources().getConfiguration().locale;
		if (language == 0) {
			if (locale.equals(Locale.SIMPLIFIED_CHINESE) ||
					locale.getLanguage().equals("zh")) {
			} else {
				shiftLanguage(Locale.CHINESE);
				String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
			}
		} else if (language == 1) {
			shiftLanguage(Locale.ENGLISH);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		} else if (language == 2) {
			shiftLanguage(Locale.GERMAN);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		} else if (language == 3) {
			shiftLanguage(Locale.FRANCE);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		} else if (language == 4) {
			shiftLanguage(Locale.JAPAN);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		} else if (language == 5) {
			shiftLanguage(Locale.ITALIAN);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		} else if (language == 6) {
			Locale  localeRussian = new Locale("ru","RU");
			shiftLanguage(localeRussian);
			String currentLanguage = contextWrapper.getResources().getConfiguration().locale.getLanguage();
		}
	}

	/**
	 * Applies the locale in three places: the base context's Resources, the system Resources, and
	 * Locale.getDefault, which formatting without an explicit locale uses.
	 */
	public void shiftLanguage(Locale locale) {
		Configuration configuration = contextWrapper.getBaseContext().getResources().getConfiguration();
		Configuration systemConfig = Resources.getSystem().getConfiguration();
		updateConfiguration(configuration, locale );
		contextWrapper.getBaseContext().getResources().updateConfiguration(configuration, contextWrapper.getBaseContext().getResources().getDisplayMetrics());
		updateConfiguration(systemConfig, locale);
		Resources.getSystem().updateConfiguration(systemConfig, Resources.getSystem().getDisplayMetrics() );
		Locale.setDefault(locale);
	}
}
