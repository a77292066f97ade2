/*
 * Immutable event carrying a device's dps as text, with its gateway and device ids. isFromCloud
 * keeps the flag the caller passed, telling subscribers whether the update came from the cloud.
 */
package com.tuya.smart.android.device.event;

public class DpUpdateEventModel {
    private final String gwId;
    private final String devId;
    private final String dps;
    private final boolean isFromCloud;

    public DpUpdateEventModel(String gwId, String devId, String dps, boolean isFromCloud) {
        this.gwId = gwId;
        this.devId = devId;
        this.dps = dps;
        this.isFromCloud = isFromCloud;
    }

    public String getGwId() {
        return gwId;
    }

    public String getDevId() {
        return devId;
    }

    public String getDps() {
        return dps;
    }

    public boolean isFromCloud() {
        return isFromCloud;
    }
}
