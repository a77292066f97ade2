/*
 * Bluetooth module status: an online flag that is null until set even though the setter takes a
 * plain boolean, and a software version with a setter only.
 */
package com.tuya.smart.sdk.bean;

public class BluetoothStatusBean {

    private Boolean isOnline;
    private String verSw;

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setVerSw(String verSw) {
        this.verSw = verSw;
    }
}
