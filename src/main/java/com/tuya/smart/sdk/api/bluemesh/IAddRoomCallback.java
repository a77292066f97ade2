/*
 * Result of adding a mesh room: its new numeric id, or an error code and message.
 */
package com.tuya.smart.sdk.api.bluemesh;

public interface IAddRoomCallback {

    void onError(String code, String error);

    void onSuccess(long roomId);
}
