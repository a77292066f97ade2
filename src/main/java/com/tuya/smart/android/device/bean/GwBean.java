/*
 * Gateway record that TuyaSmartDevice.cacheHome builds with toJavaObject from each entry of the
 * home's gws array, so field names must match that JSON.
 */
package com.tuya.smart.android.device.bean;

public class GwBean {
    private String gwId;
    private String name;
    private String localKey;
    /**
     * Kept as text; TuyaUtil.checkPvVersion compares such text as a float, so "3.3" passes a 3.1
     * check and null or unreadable text fails it.
     */
    private String pv;
    private String gwType;
    private String runtimeEnv;
    /**
     * A Boolean object, so an absent key stays null and differs from false.
     */
    private Boolean isShare;
    /**
     * TuyaUtil.hasLatOrLon treats null and 0 alike, so lat 0.0 with lon null counts as no
     * location.
     */
    private Double lat;
    private Double lon;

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

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getPv() {
        return pv;
    }

    public void setPv(String pv) {
        this.pv = pv;
    }

    public String getGwType() {
        return gwType;
    }

    public void setGwType(String gwType) {
        this.gwType = gwType;
    }

    public String getRuntimeEnv() {
        return runtimeEnv;
    }

    public void setRuntimeEnv(String runtimeEnv) {
        this.runtimeEnv = runtimeEnv;
    }

    public Boolean getIsShare() {
        return isShare;
    }

    public void setIsShare(Boolean isShare) {
        this.isShare = isShare;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }
}
