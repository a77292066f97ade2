/*
 * Manages rooms through the server: renaming and deleting a room, reading what a room or other
 * parent contains, and linking or unlinking groups and devices to a room. Room changes go through
 * RoomBusiness, and membership changes and lookups go through RelationBusiness. Each method
 * forwards the listener's outcome to the caller's callback, passing on the server error code and
 * message on failure. No local data is changed by any method. The model keeps no room id of its
 * own, so every call names its room explicitly, and onDestroy shuts down both business objects.
 */
package com.tuya.smart.security.device.model;

import android.content.Context;

import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IGetGroupAndDevListCallback;
import com.tuya.smart.security.device.bean.RelationBean;
import com.tuya.smart.security.device.business.RelationBusiness;
import com.tuya.smart.security.device.business.RoomBusiness;
import com.tuya.smart.security.device.enums.BizParentTypeEnum;

import java.util.Map;

public class RoomModel extends BaseModel {

    /**
     * Used only for the room's own rename and delete requests.
     */
    private final RoomBusiness mRoomBusiness;
    /**
     * Used for reading and changing parent and child links, where a room is the parent.
     */
    private final RelationBusiness mRelationBusiness;

    public RoomModel(Context ctx) {
        super(ctx);
        this.mRoomBusiness = new RoomBusiness();
        this.mRelationBusiness = new RelationBusiness();
    }

    /**
     * 重命名房间
     */
    public void renameRoom(String roomName, long roomId, final IResultCallback callback) {
        // Only the server is updated. Unlike a group rename, no locally held bean gets the new
        // name.
        mRoomBusiness.updateRoom(roomName, roomId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Both business objects are shut down. Requests made after this call should not be relied on.
     */
    @Override
    public void onDestroy() {
        mRoomBusiness.onDestroy();
        mRelationBusiness.onDestroy();
    }

    /**
     * 删除房间
     */
    public void dismissRoom(long roomId, final IResultCallback callback) {
        // Success is forwarded with no local cleanup, so any local view of the room must be
        // refreshed by the caller.
        mRoomBusiness.dismissRoom(roomId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }


    /**
     * 获取房间内、群组、设备，数据源
     */
    public void getGroupAndDevList(long id, int type, final IGetGroupAndDevListCallback callback) {
        // Unlike the group model, which always passes the GROUP type, the id and type here are
        // passed through as given. The parsed result supplies both the mesh group list and the
        // mesh sub-device list in one callback.
        mRelationBusiness.getRelation(id, type, new Business.ResultListener<Map<String, Object>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    RelationBean relationBean = RelationBusiness.parseMapResult(bizResult);
                    callback.onSuccess(relationBean.getBlueMeshGroupBean(), relationBean.getBlueMeshSubDevBean());
                }
            }
        });
    }

    /**
     * The parameter order is room id then group id, but the relation call takes the child first:
     * groupId with GROUP type, then the room id with ROOM type.
     */
    public void addGroup(long id, long groupId, final IResultCallback callback) {
        mRelationBusiness.addRelation(groupId, BizParentTypeEnum.GROUP.getType(), id, BizParentTypeEnum.ROOM.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }


    /**
     * Mirrors addGroup, with the same swap of argument order, and removes the group-to-room link.
     */
    public void removeGroup(long id, long groupId, final IResultCallback callback) {
        mRelationBusiness.deleteRelation(groupId, BizParentTypeEnum.GROUP.getType(), id, BizParentTypeEnum.ROOM.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Links a device to a room, with the device id typed as DEVICE and the room id typed as ROOM.
     */
    public void addDevice(long id, String devId, final IResultCallback callback) {
        mRelationBusiness.addRelation(devId, BizParentTypeEnum.DEVICE.getType(), id, BizParentTypeEnum.ROOM.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Removes the link made by addDevice and passes the arguments in the same child-then-parent
     * order.
     */
    public void removeDevice(long id, String devId, final IResultCallback callback) {
        mRelationBusiness.deleteRelation(devId, BizParentTypeEnum.DEVICE.getType(), id, BizParentTypeEnum.ROOM.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

}
