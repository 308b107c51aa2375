package com.elvetra.libs.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Objects (as JSON), booleans, the login info and the earned coins, kept in SharedPreferences.
 */
public class PrefsStore {
    private static final String PREFS_NAME = "PREFS_STORE";
    private static final String KEY_LOGIN_INFO = "__PREFS_STRING_LOGIN_INFO__";
    private static final String KEY_COINS = "__PREFS_INT_COINS__";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveObject(Context context, String key, Object value) {
        prefs(context).edit().putString(key, new Gson().toJson(value)).commit();
    }

    /**
     * @return the stored object, or null when nothing (or something unreadable) is stored
     */
    public static <T> T loadObject(Context context, String key, Class<T> type) {
        String json = prefs(context).getString(key, null);
        if (json == null)
            return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            Logger.error("PrefsStore", e.toString());
            return null;
        }
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean loadBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setLoginInfo(Context context, String info) {
        prefs(context).edit().putString(KEY_LOGIN_INFO, info).commit();
    }

    public static int getCoins(Context context) {
        return prefs(context).getInt(KEY_COINS, 0);
    }

    /**
     * Adds (or, when negative, takes away) coins; the total never goes below 0.
     */
    public static void addCoins(Context context, int coins) {
        prefs(context).edit().putInt(KEY_COINS, Math.max(0, getCoins(context) + coins)).commit();
    }
}
