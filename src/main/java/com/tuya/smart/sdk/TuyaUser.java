package com.tuya.smart.sdk;

import com.tuya.smart.android.device.TuyaSmartDevice;

public class TuyaUser {

    /**
     * The home's device list: queryDevList fills it from the cloud, the getters read it.
     */
    public static TuyaSmartDevice getDeviceInstance() {
        return TuyaSmartDevice.getInstance();
    }
}
