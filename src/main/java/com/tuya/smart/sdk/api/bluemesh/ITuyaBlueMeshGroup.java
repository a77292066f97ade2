/*
 * Operations on one mesh group, covering its name, its existence and its device membership, each
 * reporting through the callback passed to it; onDestroy ends use of the instance.
 */
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaBlueMeshGroup {

    void getGroupDevList(IGroupDevCallback callback);

    void renameGroup(String name, IResultCallback callback);

    void dismissGroup(IResultCallback callback);

    void addDevice(String devId, IResultCallback callback);

    void removeDevice(String devId, IResultCallback callback);

    void onDestroy();
}
