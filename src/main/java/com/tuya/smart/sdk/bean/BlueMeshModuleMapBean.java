/*
 * Per-module status of a mesh sub-device: the Bluetooth part and the Wi-Fi part, each its own bean
 * and null until set.
 */
package com.tuya.smart.sdk.bean;

public class BlueMeshModuleMapBean {

    private BluetoothStatusBean bluetooth;
    private BlueMeshWifiStatusBean wifi;

    public BluetoothStatusBean getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(BluetoothStatusBean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public BlueMeshWifiStatusBean getWifi() {
        return wifi;
    }

    public void setWifi(BlueMeshWifiStatusBean wifi) {
        this.wifi = wifi;
    }
}
