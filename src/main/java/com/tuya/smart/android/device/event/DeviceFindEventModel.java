/*
 * Immutable event wrapping the LAN gateway record passed to DeviceEventSender.deviceFind.
 */
package com.tuya.smart.android.device.event;

import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

public class DeviceFindEventModel {
    private final HgwBean hgwBean;

    public DeviceFindEventModel(HgwBean hgwBean) {
        this.hgwBean = hgwBean;
    }

    public HgwBean getHgwBean() {
        return hgwBean;
    }
}
