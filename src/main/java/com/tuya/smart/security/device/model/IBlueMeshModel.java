/*
 * Declares the model contract for a mesh network: create, dismiss and rename the mesh; list,
 * fetch, register, rename and delete its sub-devices; issue a mesh token; read chosen data points;
 * sync, add and list rooms and groups; and send data points to a device or a group, or raw bytes
 * to a group. Every operation returns void and reports through the callback it is given. All
 * methods but publishRawData take the mesh id first.
 */
package com.tuya.smart.security.device.model;

import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.IModel;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.bluemesh.IAddGroupCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddRoomCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshCreateCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshGetSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshGetSubDevListCallback;
import com.tuya.smart.sdk.api.bluemesh.IGetMeshRoomAndGroupListCallback;

import java.util.List;

/**
 * Extends IModel, so an implementation follows the model lifecycle that interface defines.
 * publishRawData is keyed only by group id, with no mesh id.
 */
public interface IBlueMeshModel extends IModel {

    /**
     * 创建网络
     */
    void createMesh(String meshName, IBlueMeshCreateCallback callback);

    /**
     * 注销网络
     */
    void dismissMesh(String meshId, IResultCallback callback);

    /**
     * 更新网络名称
     */
    void renameMesh(String meshId, String meshName, IResultCallback callback);


    /**
     * 获取子设备列表
     */
    void getSubDevList(String meshId, final IBlueMeshGetSubDevListCallback callback);

    /**
     * 获取子设备详情
     */
    void getSubDev(String meshId, String subDevId, IBlueMeshGetSubDevCallback callback);

    /**
     * 创建MeshToken
     */
    void createMeshToken(String meshId, ITuyaActivatorGetToken callback);

    /**
     * 添加子设备
     */
    void addSubDev(String meshId, String devName, String productId, String devId, String uuid, IAddSubDevCallback callback);

    /**
     * 子设备重命名
     */
    void renameSubevName(String meshId, String devId, String name, IResultCallback callback);

    /**
     * 删除子设备
     */
    void dismissMeshSubDev(String meshId, String devId, IResultCallback callback);


    /**
     * 获取子设备指定dpId数据
     *
     * @param dpIds    示例:(1,2,3)
     */
    void getDataByDpIds(String meshId, String devId, List<Integer> dpIds, final IResultCallback callback);

    /**
     * 同步回房间和群组列表
     */
    void getRoomAndGroupList(String meshId, final int type, final IGetMeshRoomAndGroupListCallback callback);

    /**
     * 添加房间
     *
     * @param type     类型
     */
    void addRoom(String meshId, String roomName, final int type, final IAddRoomCallback callback);

    /**
     * 添加群组
     *
     * @param type        类型
     */
    void addGroup(String meshId, String groupName, String eventPrefix, int type, final IAddGroupCallback callback);

    /**
     * dp通信控制
     */
    void publishDps(String meshId, String devId, String dps, int mode, final IControlCallback callback);

    /**
     * 群组 dp通信控制
     */
    void multicastDps(String meshId, String groupId, String dps, int mode, final IControlCallback callback);

    /**
     * 群组 raw通信控制
     */
    void publishRawData(String groupId, byte[] data, final IControlCallback callback);
}
