/*
 * Holds a 2.1 message's plain fields for JSON mapping. data is typed Object so any JSON value can
 * go there, and PublishBean2_2 reuses these fields unchanged.
 */
package com.tuya.smart.android.device.bean;

/**
 * The plain text of a 2.1 message, {protocol, t, data}, before encryption.
 */
public class PublishBean2_1 {

    private int protocol;
    private long t;
    private Object data;

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
