/*
 * Result of adding a mesh sub-device: its bean, or an error code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;

public interface IAddSubDevCallback {

    void onError(String code, String error);

    void onSuccess(BlueMeshSubDevBean subDevBean);
}
