/*
 * Result of creating a mesh: the new BlueMeshBean, or an error code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.bean.BlueMeshBean;

public interface IBlueMeshCreateCallback {

    void onError(String code, String error);

    void onSuccess(BlueMeshBean blueMeshBean);
}
