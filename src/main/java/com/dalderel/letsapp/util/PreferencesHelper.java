/*
 * Reads and writes single string and boolean values in the app's default SharedPreferences. Each
 * call looks the preferences up again through the given Context. The writers commit with apply, so
 * the new value is visible to later reads at once while the disk write happens in the background.
 */
package com.dalderel.letsapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences
 */
public class PreferencesHelper {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, String key, String value) {
        getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Removing a key that isn't there leaves the preferences unchanged; afterwards the getters
     * return whatever defaultValue their caller passes.
     */
    public static void removePreference(Context context, String key) {
        getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
