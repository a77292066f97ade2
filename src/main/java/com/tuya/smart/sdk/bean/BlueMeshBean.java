/*
 * A Bluetooth mesh as a plain data holder: its id, display name, local key and protocol version
 * text, each null until set.
 */
package com.tuya.smart.sdk.bean;

public class BlueMeshBean {

    private String meshId;
    private String name;
    private String localKey;
    private String pv;

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getPv() {
        return pv;
    }

    public void setPv(String pv) {
        this.pv = pv;
    }
}
