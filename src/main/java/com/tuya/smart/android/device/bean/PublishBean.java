/*
 * Plain holder for a 2.0 message's fields, with getters and setters named so a JSON mapper can
 * read and fill gwId, t, pv, protocol, data and sign. Nothing here encrypts, signs or checks them.
 */
package com.tuya.smart.android.device.bean;

/**
 * The 2.0 message, sent as JSON: data is the encrypted payload, sign covers the other fields.
 */
public class PublishBean {

    private String gwId;
    private long t;
    private String pv;
    private int protocol;
    /**
     * Typed as text, so the encrypted payload must already be encoded as a string before it is
     * set.
     */
    private String data;
    private String sign;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getPv() {
        return pv;
    }

    public void setPv(String pv) {
        this.pv = pv;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
