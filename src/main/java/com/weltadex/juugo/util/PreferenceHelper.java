/*
 * Static helpers over the app's default SharedPreferences. Each put writes one key with commit(),
 * which stores the value synchronously before returning. Each get returns a fixed default when the
 * key is absent: "" for strings, false for booleans and 0 for ints. getUserName and isSoundOn read
 * the USER_NAME and SON keys that the settings screen edits.
 */
package com.weltadex.juugo.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    public static void putString(Context context, String key, String value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void putInt(Context context, String key, int value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static String getString(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {

        // SharedPreferences.getInt throws ClassCastException if the key exists but holds a value
        // that is not an int.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    public static String getUserName(Context context) {

        return getString(context, "USER_NAME");
    }

    public static boolean isSoundOn(Context context) {

        return getBoolean(context, "SON");
    }
}
