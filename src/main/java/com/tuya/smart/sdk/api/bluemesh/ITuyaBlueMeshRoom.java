/*
 * Operations on one mesh room: its name, its existence, and which groups (by numeric id) and
 * devices (by device id) it holds. Each reports through its own callback, and onDestroy ends use
 * of the instance.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaBlueMeshRoom {

    void renameRoom(String name, IResultCallback callback);

    void dismissRoom(IResultCallback callback);

    void addGroup(long groupId, IResultCallback callback);

    void removeGroup(long groupId, IResultCallback callback);

    void addDevice(String devId, IResultCallback callback);

    void removeDevice(String devId, IResultCallback callback);

    void getGroupAndDevList(IGetGroupAndDevListCallback callback);

    void onDestroy();
}
