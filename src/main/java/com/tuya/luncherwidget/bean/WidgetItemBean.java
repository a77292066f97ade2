/*
 * Plain bean for one grid row; the provider fills a list of them with fastjson from the
 * extra_data_devices JSON, so the field names must match that JSON's keys.
 */
package com.tuya.luncherwidget.bean;

/**
 * One grid row as the service broadcasts it to the widget.
 */
public class WidgetItemBean {
    private String id;
    private String name;
    private String iconUrl;
    private boolean switchOn;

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
}
