package com.tuya.smart.android.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class TuyaUtil {

    /**
     * The implicit intent with its component set to className in this package.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent, String className) {
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(context, className));
        return explicitIntent;
    }

    /**
     * True when pv is a version number at least version. A missing or unreadable pv gives false.
     */
    public static boolean checkPvVersion(String pv, float version) {
        try {
            return pv != null && Float.parseFloat(pv) >= version;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean hasLatOrLon(Double lat, Double lon) {
        return (lat != null && lat != 0) || (lon != null && lon != 0);
    }
}
