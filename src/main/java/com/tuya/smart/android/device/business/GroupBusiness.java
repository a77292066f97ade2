/*
 * Wraps group actions as asynchronous cloud requests. Each method names an action, packs the group
 * id and its arguments as post data, and states the type the listener's result is mapped to.
 */
package com.tuya.smart.android.device.business;

import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.api.request.DpPublish;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud API actions on one group of the home.
 */
public class GroupBusiness extends Business {

    public void dismissGroup(long groupId, ResultListener<Boolean> listener) {
        asyncRequest("group.remove", postData("groupId", groupId), Boolean.class, listener);
    }

    public void editGroupName(long groupId, String name, ResultListener<Boolean> listener) {
        asyncRequest("group.name.update", postData("groupId", groupId, "name", name), Boolean.class, listener);
    }

    /**
     * The cloud writes the dps into every member device.
     */
    public void publishDp(long groupId, DpPublish dpPublish, ResultListener<Boolean> listener) {
        // Only the dps map of dpPublish is sent, and it is read here, so a null dpPublish throws
        // before any request is made.
        asyncRequest("group.dp.publish", postData("groupId", groupId, "dps", dpPublish.getDps()), Boolean.class, listener);
    }

    /**
     * Replaces the group's whole device list.
     */
    public void editDevices(long groupId, List<String> devIds, ResultListener<Boolean> listener) {
        asyncRequest("group.devices.update", postData("groupId", groupId, "devIds", devIds), Boolean.class, listener);
    }

    public void queryDevicesByGroupId(long groupId, ResultListener<ArrayList<GroupDeviceRespBean>> listener) {
        // The anonymous TypeReference subclass keeps the list's element type, which a plain
        // ArrayList.class would lose to erasure.
        asyncRequest("group.devices.list", postData("groupId", groupId), new TypeReference<ArrayList<GroupDeviceRespBean>>() {
        }.getType(), listener);
    }
}
