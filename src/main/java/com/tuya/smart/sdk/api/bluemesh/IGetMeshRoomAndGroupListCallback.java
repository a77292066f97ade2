/*
 * Answer that delivers a room list and a group list together in one onSuccess call, or an error
 * code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshGroupBean;
import com.tuya.smart.sdk.bean.BlueMeshRoomBean;

import java.util.List;

public interface IGetMeshRoomAndGroupListCallback {

    void onError(String code, String error);

    void onSuccess(List<BlueMeshRoomBean> roomList, List<BlueMeshGroupBean> groupList);
}
