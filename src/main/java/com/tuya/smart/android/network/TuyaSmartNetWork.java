package com.tuya.smart.android.network;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * Network settings of the SDK. The region is the TUYA_REGION setting.
 */
public class TuyaSmartNetWork {

    public enum Region {
        AY, EU, US
    }

    public static Region getRegion() {
        return Region.valueOf(TuyaSdk.getMetaData("TUYA_REGION"));
    }
}
