package com.tuya.smart.security.device.protocol;

import java.util.List;

/**
 * The data of a protocol 25 message: the mesh nodes now online and offline.
 */
public class Protocol_25_DataBean {

    private List<String> online;
    private List<String> offline;

    public List<String> getOnline() {
        return online;
    }

    public void setOnline(List<String> online) {
        this.online = online;
    }

    public List<String> getOffline() {
        return offline;
    }

    public void setOffline(List<String> offline) {
        this.offline = offline;
    }
}
