package com.tuya.smart.android.device.api.response;

/**
 * A gateway, or a device under one, as the pairing and gateway queries answer it; updateCacheTime is the server time of that answer.
 */
public class GwDevResp {
    private String id;
    private String gwId;
    private String name;
    private long updateCacheTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUpdateCacheTime() {
        return updateCacheTime;
    }

    public void setUpdateCacheTime(long updateCacheTime) {
        this.updateCacheTime = updateCacheTime;
    }
}
