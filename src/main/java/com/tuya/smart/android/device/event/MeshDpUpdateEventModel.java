/*
 * Immutable event for a dp report within a mesh. It holds the mesh id, the cid and device id as
 * passed, the ctype number and the dps as text, all set once by DeviceEventSender.meshDpUpdate.
 */
package com.tuya.smart.android.device.event;

public class MeshDpUpdateEventModel {
    private final String meshId;
    private final String cid;
    private final String devId;
    private final int ctype;
    private final String dps;

    public MeshDpUpdateEventModel(String meshId, String cid, String devId, int ctype, String dps) {
        this.meshId = meshId;
        this.cid = cid;
        this.devId = devId;
        this.ctype = ctype;
        this.dps = dps;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getCid() {
        return cid;
    }

    public String getDevId() {
        return devId;
    }

    public int getCtype() {
        return ctype;
    }

    public String getDps() {
        return dps;
    }
}
