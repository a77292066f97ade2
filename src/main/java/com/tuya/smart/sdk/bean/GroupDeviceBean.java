package com.tuya.smart.sdk.bean;

/**
 * A member device of a group, as the home's device list holds it.
 */
public class GroupDeviceBean {

    private final DeviceBean deviceBean;

    public GroupDeviceBean(DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }
}
