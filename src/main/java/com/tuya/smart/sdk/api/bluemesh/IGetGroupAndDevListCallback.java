/*
 * Answer of a room's listing from ITuyaBlueMeshRoom: its groups and its sub-devices delivered
 * together in one onSuccess call, or an error code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshGroupBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.List;

public interface IGetGroupAndDevListCallback {

    void onError(String code, String error);

    void onSuccess(List<BlueMeshGroupBean> groupList, List<BlueMeshSubDevBean> subDevList);
}
