package com.tuya.smart.android.common.utils;

import android.util.Log;

import com.tuya.smart.android.device.business.GwBusiness;

/**
 * Logging. d and e write to the Android log while logging is on; logToServer sends a record to
 * the cloud.
 */
public class L {

    private static boolean logStatus = true;

    public static void d(String tag, String msg) {
        if (logStatus) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (logStatus) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static boolean getLogStatus() {
        return logStatus;
    }

    public static void logToServer(String type, String content) {
        new GwBusiness().logToServer(type, content);
    }
}
