/*
 * Wi-Fi module status of a mesh sub-device: a Boolean online flag that stays null until set, and
 * protocol version text.
 */
package com.tuya.smart.sdk.bean;

public class BlueMeshWifiStatusBean {

    private Boolean isOnline;
    private String pv;

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getPv() {
        return pv;
    }

    public void setPv(String pv) {
        this.pv = pv;
    }
}
