/*
 * Pairs a gateway's cloud record, fixed at construction, with its devices and its LAN state.
 * Devices are keyed by device id in insertion order, so putDev with an id already held replaces
 * that device in its slot. getDevs returns a live view of the map.
 */
package com.tuya.smart.android.device.bean;

import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cached gateway with its devices; hgwBean is set while the gateway is online on the LAN.
 */
public class GwWrapperBean {
    private final GwBean gwBean;
    private final Map<String, DevWrapperBean> devs = new LinkedHashMap<>();
    /**
     * Volatile, so a set on one thread is seen by isIntranetControl on another.
     */
    private volatile HgwBean hgwBean;

    public GwWrapperBean(GwBean gwBean) {
        this.gwBean = gwBean;
    }

    public String getGwId() {
        return gwBean.getGwId();
    }

    public GwBean getGwBean() {
        return gwBean;
    }

    public boolean isIntranetControl() {
        return hgwBean != null;
    }

    public HgwBean getHgwBean() {
        return hgwBean;
    }

    public void setHgwBean(HgwBean hgwBean) {
        this.hgwBean = hgwBean;
    }

    public DevWrapperBean getDev(String devId) {
        return devs.get(devId);
    }

    public Collection<DevWrapperBean> getDevs() {
        return devs.values();
    }

    public void putDev(DevWrapperBean dev) {
        devs.put(dev.getDeviceBean().getDevId(), dev);
    }
}
