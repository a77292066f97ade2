/*
 * Factory that returns a new GroupModel bound to the given group id.
 */
package com.tuya.smart.sdk;

import com.tuya.smart.security.device.model.GroupModel;

public class TuyaGroup {

    public static GroupModel newGroupInstance(long groupId) {
        return new GroupModel(groupId);
    }
}
