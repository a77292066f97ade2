/*
 * Immutable event holding a mesh id and raw report bytes; the array is kept and returned as is,
 * not copied.
 */
package com.tuya.smart.android.device.event;

public class MeshRawReportEventModel {
    private final String meshId;
    private final byte[] raw;

    public MeshRawReportEventModel(String meshId, byte[] raw) {
        this.meshId = meshId;
        this.raw = raw;
    }

    public String getMeshId() {
        return meshId;
    }

    public byte[] getRaw() {
        return raw;
    }
}
