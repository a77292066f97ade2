/*
 * Static holders for the two caches owned here, plus SubDevListCache's singleton, so every caller
 * shares the same instances. MeshCache maps a mesh id to its BlueMeshBean. SubDevCache maps a mesh
 * id to a map from device id to BlueMeshSubDevBean. buildBlueMeshSubDev is the only method here
 * that writes both SubDevCache and SubDevListCache; putBlueMeshSubDev and removeBlueMeshSubDev
 * change only SubDevCache, so the list stays as it was unless the caller updates it too.
 */
package com.tuya.smart.security.device.mesh;

import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The three mesh caches: meshes by id, sub-devices by mesh and device id, and each mesh's
 * sub-device list.
 */
public class TuyaBlueMeshCacheManager {

    private static final MeshCache MESH_CACHE = new MeshCache();
    private static final SubDevCache SUB_DEV_CACHE = new SubDevCache();

    public static MeshCache getMeshInstance() {
        return MESH_CACHE;
    }

    public static SubDevCache getSubDevInstance() {
        return SUB_DEV_CACHE;
    }

    public static SubDevListCache getSubDevListInstance() {
        return SubDevListCache.getInstance();
    }

    public static class MeshCache {

        private final Map<String, BlueMeshBean> mMeshMap = new ConcurrentHashMap<>();

        public void addBlueMeah(BlueMeshBean blueMeshBean) {
            // Keyed by getMeshId, so a second bean with the same mesh id replaces the first.
            mMeshMap.put(blueMeshBean.getMeshId(), blueMeshBean);
        }

        public void removeBlueMesh(String meshId) {
            mMeshMap.remove(meshId);
        }

        public BlueMeshBean getBlueMeshBean(String meshId) {
            return mMeshMap.get(meshId);
        }

        public List<BlueMeshBean> getBlueMeshList() {
            // Returns a new list on each call, so changing it leaves the cache alone. Its order
            // follows the hash map, not the order of insertion.
            return new ArrayList<>(mMeshMap.values());
        }
    }

    public static class SubDevCache {

        /**
         * The outer key is the mesh id and the inner key is the device id.
         */
        private final Map<String, Map<String, BlueMeshSubDevBean>> mSubDevMap = new ConcurrentHashMap<>();

        /**
         * Searches every mesh for the device.
         */
        public BlueMeshSubDevBean getBlueMeshSubDev(String devId) {
            // Returns the first match in the map's iteration order. If one devId sits in two
            // meshes, which bean comes back is not fixed.
            for (Map<String, BlueMeshSubDevBean> subDevs : mSubDevMap.values()) {
                BlueMeshSubDevBean subDevBean = subDevs.get(devId);
                if (subDevBean != null) {
                    return subDevBean;
                }
            }
            return null;
        }

        public BlueMeshSubDevBean getBlueMeshSubDev(String meshId, String devId) {
            Map<String, BlueMeshSubDevBean> subDevs = mSubDevMap.get(meshId);
            return subDevs == null ? null : subDevs.get(devId);
        }

        /**
         * Replaces the mesh's sub-devices and its sub-device list with the given list.
         */
        public void buildBlueMeshSubDev(String meshId, ArrayList<BlueMeshSubDevBean> subDevList) {
            // A fresh inner map replaces the old one as a whole, so devices missing from the new
            // list are dropped. With duplicate devIds, the last entry wins in the map while both
            // stay in the list.
            Map<String, BlueMeshSubDevBean> subDevs = new ConcurrentHashMap<>();
            for (BlueMeshSubDevBean subDevBean : subDevList) {
                subDevs.put(subDevBean.getDevId(), subDevBean);
            }
            mSubDevMap.put(meshId, subDevs);
            // Stores a copy, so later changes to the caller's list do not reach the list cache.
            SubDevListCache.getInstance().putListToBlueMeshMap(meshId, new ArrayList<>(subDevList));
        }

        public void putBlueMeshSubDev(String meshId, BlueMeshSubDevBean subDevBean) {
            Map<String, BlueMeshSubDevBean> subDevs = mSubDevMap.get(meshId);
            // The inner map for a mesh is created on its first put.
            if (subDevs == null) {
                subDevs = new ConcurrentHashMap<>();
                mSubDevMap.put(meshId, subDevs);
            }
            subDevs.put(subDevBean.getDevId(), subDevBean);
        }

        public void removeBlueMeshSubDev(String meshId, String devId) {
            Map<String, BlueMeshSubDevBean> subDevs = mSubDevMap.get(meshId);
            if (subDevs != null) {
                // Only the map entry goes; the mesh's sub-device list in SubDevListCache keeps the
                // device.
                subDevs.remove(devId);
            }
        }
    }
}
