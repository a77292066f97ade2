package com.tuya.smart.android.device.bean;

import java.util.Map;

/**
 * The 2.0 control payload: the target device, its gateway and the dps to set.
 */
public class CloudControlBean {

    private String devId;
    private String gwId;
    private Map<String, Object> dps;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
