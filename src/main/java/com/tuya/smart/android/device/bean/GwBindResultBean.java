/*
 * Holds the cloud's answer for one gateway in a bind request: its id, plus the error code and
 * message its bind failed with.
 */
package com.tuya.smart.android.device.bean;

/**
 * A gateway that failed to bind.
 */
public class GwBindResultBean {
    private String gwId;
    private String errorCode;
    private String errorMsg;

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
