package com.valvoza.shop.webcore.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings store: the shared preferences under the name given to init.
 */
public class ConfigUtils {
    private static SharedPreferences preferences;

    /**
     * Must run before putString or getString, which use preferences without a check.
     */
    public static void init(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads as an empty string, never null.
        return preferences.getString(key, "");
    }
}
