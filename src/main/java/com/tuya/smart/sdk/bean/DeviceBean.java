/*
 * One device as listed for the home: id, name, icon URL, online flag, current dp values and the dp
 * schema text.
 */
package com.tuya.smart.sdk.bean;

import java.util.Map;

public class DeviceBean {
    private String devId;
    private String name;
    private String iconUrl;
    /**
     * false until set; read through getIsOnline.
     */
    private boolean isOnline;
    /**
     * Current dp values keyed by dp id, such as "1" mapped to true; null until set.
     */
    private Map<String, Object> dps;
    /**
     * The dp schema as JSON text: [{"id":"1","type":"bool","mode":"rw"}, ...].
     */
    private String schema;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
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

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }

    /**
     * Returns the raw JSON text; callers parse it themselves.
     */
    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
