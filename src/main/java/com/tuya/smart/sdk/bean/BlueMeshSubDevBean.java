/*
 * One sub-device in a mesh: its device and node ids, name, product id, dp values and per-module
 * status. productId and dps can be set, but this class offers no getter for them.
 */
package com.tuya.smart.sdk.bean;

import java.util.Map;

public class BlueMeshSubDevBean {

    private String devId;
    private String name;
    /**
     * A text id, kept separate from devId.
     */
    private String nodeId;
    private String productId;
    private Map<String, Object> dps;
    /**
     * Null until set; holds the Bluetooth and Wi-Fi status beans.
     */
    private BlueMeshModuleMapBean moduleMap;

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

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }

    public BlueMeshModuleMapBean getModuleMap() {
        return moduleMap;
    }

    public void setModuleMap(BlueMeshModuleMapBean moduleMap) {
        this.moduleMap = moduleMap;
    }
}
