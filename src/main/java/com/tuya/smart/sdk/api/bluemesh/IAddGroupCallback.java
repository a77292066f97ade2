/*
 * Result of adding a mesh group: its new numeric id, or an error code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

public interface IAddGroupCallback {

    void onError(String code, String error);

    void onSuccess(long groupId);
}
