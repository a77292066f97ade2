/*
 * Immutable event carrying the gateway and device ids passed to DeviceEventSender.devUpdate.
 */
package com.tuya.smart.android.device.event;

public class DevUpdateEventModel {
    private final String gwId;
    private final String devId;

    public DevUpdateEventModel(String gwId, String devId) {
        this.gwId = gwId;
        this.devId = devId;
    }

    public String getGwId() {
        return gwId;
    }

    public String getDevId() {
        return devId;
    }
}
