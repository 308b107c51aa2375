package com.elvetra.libs.common;

import android.app.Activity;
import android.content.res.Configuration;

import com.elvetra.libs.data.AppPrefs;

import java.util.Locale;

/**
 * The user's chosen language and the device's own.
 */
public class LanguageUtils {

    /**
     * Applies the stored language code (AppPrefs) as the activity's locale. Nothing changes while
     * no language has been chosen.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(Activity activity) {
        String code = AppPrefs.getCodeLanguage(activity);
        if (code.equals(""))
            return;
        String[] parts = code.split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(code);
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * The device's language code, such as "en" or "vi".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
