/*
 * Holds one DeviceBean fixed at construction; TuyaSmartDevice wraps each gateway device in one and
 * unwraps it on lookup.
 */
package com.tuya.smart.android.device.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

public class DevWrapperBean {
    private final DeviceBean deviceBean;

    public DevWrapperBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }
}
