package com.tuya.smart.android.device.api.response;

import java.util.ArrayList;

/**
 * Answer of the pairing token query: the gateways found and the devices that failed.
 */
public class ConfigDevResp {
    private ArrayList<GwDevResp> successDevices;
    private ArrayList<ConfigErrorRespBean> errorDevices;

    public ArrayList<GwDevResp> getSuccessDevices() {
        return successDevices;
    }

    public void setSuccessDevices(ArrayList<GwDevResp> successDevices) {
        this.successDevices = successDevices;
    }

    public ArrayList<ConfigErrorRespBean> getErrorDevices() {
        return errorDevices;
    }

    public void setErrorDevices(ArrayList<ConfigErrorRespBean> errorDevices) {
        this.errorDevices = errorDevices;
    }
}
