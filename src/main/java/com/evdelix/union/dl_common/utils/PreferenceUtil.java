/*
 * Reads and writes single values in the private preferences file named by FILE_NAME; each call
 * fetches that SharedPreferences by name.
 */
package com.evdelix.union.dl_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's flags and URLs, all kept in one SharedPreferences file.
 */
public class PreferenceUtil {

    public static final String FILE_NAME = "dl_union_sdk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
