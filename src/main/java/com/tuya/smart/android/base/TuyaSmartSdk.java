/*
 * Hands out the application registered with TuyaSdk as the Context.
 */
package com.tuya.smart.android.base;

import android.content.Context;

import com.tuya.smart.sdk.TuyaSdk;

public class TuyaSmartSdk {

    public static Context getContext() {
        return TuyaSdk.getApplication();
    }
}
