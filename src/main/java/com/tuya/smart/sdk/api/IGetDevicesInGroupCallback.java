/*
 * Answer of a group device query: the list of group devices, or an error code and message.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.List;

public interface IGetDevicesInGroupCallback {

    void onError(String code, String error);

    void onSuccess(List<GroupDeviceBean> deviceBeanList);
}
