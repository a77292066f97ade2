/*
 * Immutable event listing, for one mesh, the ids reported online and offline. The lists are stored
 * as given, so later changes the poster makes to them show through the getters.
 */
package com.tuya.smart.android.device.event;

import java.util.List;

public class MeshOnlineStatusUpdateEventModel {
    private final String meshId;
    private final List<String> online;
    private final List<String> offline;

    public MeshOnlineStatusUpdateEventModel(String meshId, List<String> online, List<String> offline) {
        this.meshId = meshId;
        this.online = online;
        this.offline = offline;
    }

    public String getMeshId() {
        return meshId;
    }

    public List<String> getOnline() {
        return online;
    }

    public List<String> getOffline() {
        return offline;
    }
}
