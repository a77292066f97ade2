/*
 * Holds one sub-device list per mesh id in a ConcurrentHashMap. The map stores the caller's list
 * itself, so removeSubDev edits that list in place, and anyone holding it sees the removal. A mesh
 * with no list yet reads as null.
 */
package com.tuya.smart.security.device.mesh;

import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each mesh's sub-device list, in the order the devices were listed or added.
 */
public class SubDevListCache {

    private static final SubDevListCache INSTANCE = new SubDevListCache();

    private final Map<String, List<BlueMeshSubDevBean>> mSubDevListMap = new ConcurrentHashMap<>();

    public static SubDevListCache getInstance() {
        return INSTANCE;
    }

    public List<BlueMeshSubDevBean> getBlueMeshSubDevList(String meshId) {
        return mSubDevListMap.get(meshId);
    }

    /**
     * Replaces any earlier list for the mesh; the list is stored without copying.
     */
    public void putListToBlueMeshMap(String meshId, List<BlueMeshSubDevBean> subDevList) {
        mSubDevListMap.put(meshId, subDevList);
    }

    public void removeSubDev(String meshId, String devId) {
        List<BlueMeshSubDevBean> subDevList = mSubDevListMap.get(meshId);
        if (subDevList != null) {
            Iterator<BlueMeshSubDevBean> iterator = subDevList.iterator();
            while (iterator.hasNext()) {
                // Removes every entry with this devId, not only the first. devId must not be null,
                // since equals is called on it.
                if (devId.equals(iterator.next().getDevId())) {
                    iterator.remove();
                }
            }
        }
    }
}
