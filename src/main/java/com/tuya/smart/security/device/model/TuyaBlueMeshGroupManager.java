/*
 * Exposes one mesh group through the ITuyaBlueMeshGroup interface by forwarding each call to a
 * GroupModel created for the same id. Only renaming wraps the callback; every other method passes
 * it on unchanged. onDestroy passes on to the model, which shuts down its business objects.
 */
package com.tuya.smart.security.device.model;

import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IGroupDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshGroup;

public class TuyaBlueMeshGroupManager implements ITuyaBlueMeshGroup {

    /**
     * Owned by this manager and created only here, so destroying the manager is how its requests
     * get released.
     */
    private final GroupModel mGroupModel;
    private final long mGroupId;

    public TuyaBlueMeshGroupManager(long groupId) {
        mGroupModel = new GroupModel(groupId);
        mGroupId = groupId;
    }

    @Override
    public void getGroupDevList(IGroupDevCallback callback) {
        mGroupModel.getGroupDevList(callback);
    }

    @Override
    public void renameGroup(String name, final IResultCallback callback) {
        // Wraps the caller's callback in one that forwards both error and success, and does
        // nothing if the caller passed null.
        mGroupModel.updateGroupName(name, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    @Override
    public void dismissGroup(IResultCallback callback) {
        mGroupModel.dismissGroup(callback);
    }

    @Override
    public void addDevice(String devId, IResultCallback callback) {
        mGroupModel.addDevice(devId, callback);
    }

    @Override
    public void removeDevice(String devId, IResultCallback callback) {
        mGroupModel.removeDevice(devId, callback);
    }

    @Override
    public void onDestroy() {
        // Releases the model's business objects, after which this manager should not be used.
        mGroupModel.onDestroy();
    }
}
