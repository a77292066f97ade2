package com.tuya.smart.android.device.bean;

/**
 * Raw mesh data as Base64 text.
 */
public class CloudControlRawBean {

    private String raw;

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
