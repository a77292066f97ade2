package com.tuya.smart.android.hardware.event;

import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

/**
 * A gateway coming online or going offline on the LAN.
 */
public class HgwUpdateEventModel {

    public boolean isOnline;

    private final HgwBean gw;

    public HgwUpdateEventModel(HgwBean gw, boolean isOnline) {
        this.gw = gw;
        this.isOnline = isOnline;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public HgwBean getGw() {
        return gw;
    }
}
