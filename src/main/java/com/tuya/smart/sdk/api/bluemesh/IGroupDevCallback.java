/*
 * Answer of a group device query: the group's sub-devices as one list, or an error code and
 * message.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

import java.util.List;

public interface IGroupDevCallback {

    void onError(String code, String error);

    void onSuccess(List<BlueMeshSubDevBean> subDevList);
}
