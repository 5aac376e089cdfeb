/*
 * Static wrapper around one private SharedPreferences file for reading and writing strings, ints,
 * booleans, longs and floats by key. init must run before any other method; each accessor calls
 * checkInit and throws IllegalStateException otherwise. Writes use apply, so they update memory at
 * once and reach disk in the background.
 */
package com.cydano.webapp.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存储工具类
 */
public class PreferenceUtils {
    private static final String PREFERENCE_NAME = "jwwl_sdk_pref";
    /**
     * Shared by every caller in the process; once set it is never replaced.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Only the first call takes effect; later calls with another context are ignored, so the file
     * name and context from that first call are kept.
     */
    public static void init(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
    }

    public static void putString(String key, String value) {
        checkInit();
        // Asynchronous: a getString right after sees the new value, but the disk write may not
        // have finished.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        checkInit();
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        checkInit();
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        checkInit();
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        checkInit();
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        checkInit();
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        checkInit();
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        checkInit();
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static void putFloat(String key, float value) {
        checkInit();
        sharedPreferences.edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float defaultValue) {
        checkInit();
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public static void remove(String key) {
        checkInit();
        sharedPreferences.edit().remove(key).apply();
    }

    public static void clear() {
        checkInit();
        // Removes every key in this preference file, not only those written through this class.
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Called at the start of each accessor so that use before init fails with a clear message.
     */
    private static void checkInit() {
        if (sharedPreferences == null) {
            throw new IllegalStateException("PreferenceUtils未初始化，请先调用init方法");
        }
    }
}
