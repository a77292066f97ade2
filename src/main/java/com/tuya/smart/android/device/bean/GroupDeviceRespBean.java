package com.tuya.smart.android.device.bean;

/**
 * A member device of a group, as the group device query answers it.
 */
public class GroupDeviceRespBean {
    private String devId;
    private String gwId;
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
