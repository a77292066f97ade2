package com.tuya.smart.android.device.bean;

/**
 * A product's device information for the gateway it was asked for.
 */
public class GWDevInfoWrapper {
    private String gwId;
    private DeviceInfoBean deviceInfoBean;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public DeviceInfoBean getDeviceInfoBean() {
        return deviceInfoBean;
    }

    public void setDeviceInfoBean(DeviceInfoBean deviceInfoBean) {
        this.deviceInfoBean = deviceInfoBean;
    }
}
