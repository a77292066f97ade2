package com.tuya.smart.security.device.business;

import com.tuya.smart.android.network.Business;

/**
 * Cloud API actions on rooms.
 */
public class RoomBusiness extends Business {

    public void updateRoom(String name, long roomId, ResultListener<Boolean> listener) {
        asyncRequest("room.name.update", postData("roomId", roomId, "name", name), Boolean.class, listener);
    }

    public void dismissRoom(long roomId, ResultListener<Boolean> listener) {
        asyncRequest("room.remove", postData("roomId", roomId), Boolean.class, listener);
    }

    /**
     * The new room is a child of meshId under parentType; the result is its id.
     */
    public void addRoom(String name, String meshId, int parentType, ResultListener<Long> listener) {
        asyncRequest("room.add", postData("name", name, "meshId", meshId, "parentType", parentType), Long.class, listener);
    }
}
