/*
 * Turns each mesh cloud action into one asyncRequest: an API name, the parameters built by
 * postData from key and value arguments given in turn, and the type the reply is parsed into. The
 * parsed result or the failure goes to the listener. Nothing here caches, checks or changes
 * arguments, so each value reaches the request as passed.
 */
package com.tuya.smart.security.device.business;

import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.bean.ActiveTokenBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.ArrayList;

/**
 * Cloud API actions on meshes, their sub-devices, pairing tokens and groups.
 */
public class BlueMeshBusiness extends Business {

    /**
     * The reply is parsed into the new mesh's BlueMeshBean.
     */
    public void createMesh(String name, ResultListener<BlueMeshBean> listener) {
        asyncRequest("mesh.create", postData("name", name), BlueMeshBean.class, listener);
    }

    /**
     * Answers false, with an error code, while the mesh still holds sub-devices.
     */
    public void dismissMesh(String meshId, ResultListener<Boolean> listener) {
        asyncRequest("mesh.remove", postData("meshId", meshId), Boolean.class, listener);
    }

    public void renameMesh(String meshId, String name, ResultListener<Boolean> listener) {
        asyncRequest("mesh.name.update", postData("meshId", meshId, "name", name), Boolean.class, listener);
    }

    public void renameSubDevName(String meshId, String devId, String name, ResultListener<Boolean> listener) {
        asyncRequest("mesh.subdev.name.update", postData("meshId", meshId, "devId", devId, "name", name), Boolean.class, listener);
    }

    /**
     * An anonymous TypeReference keeps the generic ArrayList<BlueMeshSubDevBean> type at runtime,
     * which a class literal cannot carry.
     */
    public void getSubDevList(String meshId, ResultListener<ArrayList<BlueMeshSubDevBean>> listener) {
        asyncRequest("mesh.subdev.list", postData("meshId", meshId), new TypeReference<ArrayList<BlueMeshSubDevBean>>() {
        }.getType(), listener);
    }

    public void getSubDev(String meshId, String devId, ResultListener<BlueMeshSubDevBean> listener) {
        asyncRequest("mesh.subdev.get", postData("meshId", meshId, "devId", devId), BlueMeshSubDevBean.class, listener);
    }

    /**
     * All five identifying values are sent exactly as given; none is checked or filled in here.
     */
    public void addSubDev(String meshId, String uuid, String nodeId, String productKey, String version, ResultListener<BlueMeshSubDevBean> listener) {
        asyncRequest("mesh.subdev.add", postData("meshId", meshId, "uuid", uuid, "nodeId", nodeId, "productKey", productKey, "version", version),
                BlueMeshSubDevBean.class, listener);
    }

    /**
     * Unlike renameSubDevName and getSubDev, the device id comes before the mesh id here, so
     * callers must pass them in that order.
     */
    public void removeSubMeshDev(String devId, String meshId, ResultListener<Boolean> listener) {
        asyncRequest("mesh.subdev.remove", postData("meshId", meshId, "devId", devId), Boolean.class, listener);
    }

    /**
     * The pairing token is parsed into an ActiveTokenBean.
     */
    public void createMeshToken(String meshId, ResultListener<ActiveTokenBean> listener) {
        asyncRequest("mesh.token.create", postData("meshId", meshId), ActiveTokenBean.class, listener);
    }

    /**
     * The new group is a child of meshId under type; the result is its id.
     */
    public void createMeshGroup(String localId, String name, String meshId, int type, ResultListener<Long> listener) {
        // localId is sent as text and type as a number.
        asyncRequest("mesh.group.create", postData("localId", localId, "name", name, "meshId", meshId, "type", type), Long.class, listener);
    }
}
