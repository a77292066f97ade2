/*
 * Plain bean for one device or group row held inside the service, with the same id, name, icon and
 * switch fields as WidgetItemBean.
 */
package com.tuya.luncherwidget.bean;

import com.tuyasmart.stencil.bean.DpOperateBean;

/**
 * One listed device or group in the service, with the switch dp a tap operates.
 */
public class WidgetDataBean {
    private String id;
    private String name;
    private String iconUrl;
    private boolean switchOn;
    /**
     * WidgetItemBean has no matching field, so this operation stays with the service side of the
     * row.
     */
    private DpOperateBean dpOperateBean;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(boolean switchOn) {
        this.switchOn = switchOn;
    }

    public DpOperateBean getDpOperateBean() {
        return dpOperateBean;
    }

    public void setDpOperateBean(DpOperateBean dpOperateBean) {
        this.dpOperateBean = dpOperateBean;
    }
}
