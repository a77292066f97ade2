/*
 * Pairs a group's GroupModel with its numeric id; both are set once in the constructor and are
 * only read afterwards.
 */
package com.tuyasmart.stencil.bean;

import com.tuya.smart.security.device.model.GroupModel;

public class GroupCache {
    private final GroupModel iTuyaGroup;
    private final long id;

    public GroupCache(GroupModel iTuyaGroup, long id) {
        this.iTuyaGroup = iTuyaGroup;
        this.id = id;
    }

    public GroupModel getiTuyaGroup() {
        return iTuyaGroup;
    }

    public long getId() {
        return id;
    }
}
