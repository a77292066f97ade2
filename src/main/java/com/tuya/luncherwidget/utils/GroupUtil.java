/*
 * Resolves a group's member ids through TuyaSmartDevice's cached home to decide whether the group
 * is online and which device bean stands for it; members the cache lacks are skipped.
 */
package com.tuya.luncherwidget.utils;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

public class GroupUtil {

    /**
     * Whether a device of the group is online.
     */
    public static boolean isOnline(GroupBean groupBean) {
        // Returns at the first online member; a group with no members, or none cached, counts as
        // offline.
        for (String devId : groupBean.getDevIds()) {
            DeviceBean deviceBean = getDeviceBean(devId);
            if (deviceBean != null && deviceBean.getIsOnline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bean of the group's first device that the home holds.
     */
    public static DeviceBean getFirstDevice(GroupBean groupBean) {
        // Follows the order of getDevIds, so the first cached member wins.
        for (String devId : groupBean.getDevIds()) {
            DeviceBean deviceBean = getDeviceBean(devId);
            if (deviceBean != null) {
                return deviceBean;
            }
        }
        return null;
    }

    private static DeviceBean getDeviceBean(String devId) {
        // The device id is passed as both gateway and device id: getGw misses the key, scans the
        // gateways for one holding that device, and getDev then returns the device from it.
        DevWrapperBean dev = TuyaSmartDevice.getInstance().getDev(devId, devId);
        return dev == null ? null : dev.getDeviceBean();
    }
}
