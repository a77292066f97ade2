package com.tuya.smart.android.device.model;

/**
 * Holds the gateway id of the unactivated AP-mode gateway last found on the LAN.
 */
public class ActiveModel {
    private String gwId;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }
}
