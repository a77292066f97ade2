/*
 * Holds one parent's children from a relation listing, split into rooms, groups and sub-devices.
 * RelationBusiness.parseMapResult fills it from the "rooms", "groups" and "devices" arrays, and
 * each list is stored as set, without copying.
 */
package com.tuya.smart.security.device.bean;

import com.tuya.smart.sdk.bean.BlueMeshGroupBean;
import com.tuya.smart.sdk.bean.BlueMeshRoomBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.List;

/**
 * The children of one parent in the relation records, split by kind.
 */
public class RelationBean {

    /**
     * Each list stays null until its setter is called; an empty array in the result gives an empty
     * list rather than null.
     */
    private List<BlueMeshRoomBean> blueMeshRoomBean;
    private List<BlueMeshGroupBean> blueMeshGroupBean;
    private List<BlueMeshSubDevBean> blueMeshSubDevBean;

    public List<BlueMeshRoomBean> getBlueMeshRoomBean() {
        return blueMeshRoomBean;
    }

    public void setBlueMeshRoomBean(List<BlueMeshRoomBean> blueMeshRoomBean) {
        this.blueMeshRoomBean = blueMeshRoomBean;
    }

    public List<BlueMeshGroupBean> getBlueMeshGroupBean() {
        return blueMeshGroupBean;
    }

    public void setBlueMeshGroupBean(List<BlueMeshGroupBean> blueMeshGroupBean) {
        this.blueMeshGroupBean = blueMeshGroupBean;
    }

    public List<BlueMeshSubDevBean> getBlueMeshSubDevBean() {
        return blueMeshSubDevBean;
    }

    public void setBlueMeshSubDevBean(List<BlueMeshSubDevBean> blueMeshSubDevBean) {
        this.blueMeshSubDevBean = blueMeshSubDevBean;
    }
}
