package com.tuya.smart.security.device;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IGetGroupAndDevListCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshRoom;
import com.tuya.smart.security.device.enums.BizParentTypeEnum;
import com.tuya.smart.security.device.model.RoomModel;

/**
 * @description 房间业务处理类，负责与业务服务器进行交互
 */
public class TuyaRoomManager implements ITuyaBlueMeshRoom {

    /**
     * Set only in the constructor, so every call on this manager targets the same room.
     */
    private long mRoomId;
    private final RoomModel mRoomModel;

    public TuyaRoomManager(long roomId) {
        this.mRoomId = roomId;
        // The model is built from the SDK application context, so the SDK must be initialized
        // before a room manager is created.
        this.mRoomModel = new RoomModel(TuyaSdk.getApplication());
    }

    /**
     * 修改房间名称
     *
     * @param name     房间名称
     * @param callback 执行结果回调
     */
    @Override
    public void renameRoom(String name, IResultCallback callback) {
        mRoomModel.renameRoom(name, mRoomId, callback);
    }

    /**
     * 关闭房间
     *
     * @param callback 执行结果回调
     */
    @Override
    public void dismissRoom(IResultCallback callback) {
        mRoomModel.dismissRoom(mRoomId, callback);
    }

    /**
     * 将组加入房间
     *
     * @param groupId  组 id
     * @param callback 执行结果回调
     */
    @Override
    public void addGroup(long groupId, IResultCallback callback) {
        mRoomModel.addGroup(mRoomId, groupId, callback);
    }

    /**
     * 将组从房间移除
     *
     * @param groupId  组 id
     * @param callback 执行结果回调
     */
    @Override
    public void removeGroup(long groupId, IResultCallback callback) {
        mRoomModel.removeGroup(mRoomId, groupId, callback);
    }

    /**
     * 将设备加入房间
     *
     * @param devId    设备 id
     * @param callback 执行结果回调
     */
    @Override
    public void addDevice(String devId, IResultCallback callback) {
        mRoomModel.addDevice(mRoomId, devId, callback);
    }

    /**
     * 将设备从房间移除
     *
     * @param devId    设备 id
     * @param callback 执行结果回调
     */
    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        mRoomModel.removeDevice(mRoomId, devId, callback);
    }

    /**
     * 获取组和设备列表
     *
     * @param groupAndDevListCallback 获取列表回调
     */
    @Override
    public void getGroupAndDevList(IGetGroupAndDevListCallback groupAndDevListCallback) {
        // The ROOM parent type makes the model read the id as a room rather than another kind of
        // parent.
        mRoomModel.getGroupAndDevList(mRoomId, BizParentTypeEnum.ROOM.getType(), groupAndDevListCallback);
    }

    @Override
    public void onDestroy() {
        // The model is this class's only resource, so releasing it is all the cleanup needed.
        mRoomModel.onDestroy();
    }
}
