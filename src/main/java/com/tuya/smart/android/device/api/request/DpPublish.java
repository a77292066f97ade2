package com.tuya.smart.android.device.api.request;

/**
 * Group dp command; dps is the JSON text of dp id to value.
 */
public class DpPublish {
    private String dps;

    public String getDps() {
        return dps;
    }

    public void setDps(String dps) {
        this.dps = dps;
    }
}
