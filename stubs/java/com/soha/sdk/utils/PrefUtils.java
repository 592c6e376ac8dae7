// Stand-in for the game SDK's preference helper (the real SDK is not served): the SDK's own
// SharedPreferences file, objects kept as JSON.
package com.soha.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class PrefUtils {
    private static final Gson GSON = new Gson();
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("soha_sdk", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getBoolean(appContext, key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs(appContext).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static <T> T getObject(String key, Class<T> type) {
        return GSON.fromJson(prefs(appContext).getString(key, null), type);
    }

    public static void putObject(String key, Object value) {
        putString(appContext, key, GSON.toJson(value));
    }

    public static void remove(String key) {
        prefs(appContext).edit().remove(key).apply();
    }
}
