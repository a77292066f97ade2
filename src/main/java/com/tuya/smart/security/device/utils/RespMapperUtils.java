package com.tuya.smart.security.device.utils;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

public class RespMapperUtils {

    /**
     * The member's device from the home's device list; null when that list does not hold it.
     */
    public static GroupDeviceBean toGroupDeviceBean(GroupDeviceRespBean respBean) {
        DevWrapperBean devWrapperBean = TuyaSmartDevice.getInstance().getDev(respBean.getGwId(), respBean.getDevId());
        return devWrapperBean == null ? null : new GroupDeviceBean(devWrapperBean.getDeviceBean());
    }
}
