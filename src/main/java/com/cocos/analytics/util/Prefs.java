/*
 * Reads and writes longs and strings in one private SharedPreferences file named cocos_analytics;
 * getters give the default when a key is missing, and writes use apply, so later reads in this
 * process see them at once while the disk write runs in the background.
 */
package com.cocos.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's saved values, kept in one SharedPreferences file of its own.
 */
final class Prefs {

    private final SharedPreferences preferences;

    Prefs(Context context) {
        preferences = context.getSharedPreferences("cocos_analytics", Context.MODE_PRIVATE);
    }

    long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
