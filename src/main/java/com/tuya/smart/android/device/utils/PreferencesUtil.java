/*
 * Reads and writes strings in one private preferences file of the SDK's application, fetched by
 * name on each call.
 */
package com.tuya.smart.android.device.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * String values kept in the application's shared preferences.
 */
public class PreferencesUtil {
    private static final String PREFERENCES_NAME = "tuya_smart_preferences";

    public static String getString(String key) {
        // An absent key gives null.
        return preferences().getString(key, null);
    }

    public static void set(String key, String value) {
        // apply writes to disk in the background, so a failed write is not reported here.
        preferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences() {
        return TuyaSdk.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
