/*
 * Plain bean for one entry of ConfigDevResp's errorDevices: the failed device id with the error
 * code and message, the code kept as text.
 */
package com.tuya.smart.android.device.api.response;

/**
 * A device the pairing token query reports as failed.
 */
public class ConfigErrorRespBean {
    private String id;
    private String errorCode;
    private String errorMsg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
