/*
 * Plain bean for a dp message's data: devId names the device and dps maps dp id to value, while
 * cid and ctype pick the mesh node when the target sits in a mesh.
 */
package com.tuya.smart.android.device.bean;

import java.util.Map;

/**
 * The data of a protocol 5 (dp) message; cid and ctype address a mesh node.
 */
public class CloudControlBean2 {

    private String devId;
    private String cid;
    /**
     * A primitive int, so a ctype absent from the data reads as 0.
     */
    private int ctype;
    private Map<String, Object> dps;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getCtype() {
        return ctype;
    }

    public void setCtype(int ctype) {
        this.ctype = ctype;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }
}
