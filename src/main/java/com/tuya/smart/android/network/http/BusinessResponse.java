package com.tuya.smart.android.network.http;

/**
 * One answer of the API server: {success, errorCode, errorMsg, t, result}. t is the server time in
 * seconds; result is still the parsed JSON value.
 */
public class BusinessResponse {
    private boolean success;
    private String errorCode;
    private String errorMsg;
    private long t;
    private Object result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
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

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
