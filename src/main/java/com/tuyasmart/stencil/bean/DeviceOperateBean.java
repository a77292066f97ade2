/*
 * Reads a device's dp schema JSON to find its switch, and wraps that switch in a DpOperateBean
 * that callers use to read its state and toggle it.
 */
package com.tuyasmart.stencil.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * A device, or a group through its first device, with its switch: the writable bool dp of the
 * device's dp schema.
 */
public class DeviceOperateBean {
    private DpOperateBean switchDpOperateBean;

    public DeviceOperateBean(DeviceBean deviceBean, long groupId) {
        JSONArray schema = JSONArray.parseArray(deviceBean.getSchema());
        for (int i = 0; schema != null && i < schema.size(); i++) {
            JSONObject dp = schema.getJSONObject(i);
            // The first bool entry whose mode is anything but ro wins. A null schema, or no match,
            // leaves the switch null, so isDeviceClose needs hasSwitch first.
            if ("bool".equals(dp.getString("type")) && !"ro".equals(dp.getString("mode"))) {
                String dpId = dp.getString("id");
                // Any current value other than Boolean TRUE, such as a missing one or "on", counts
                // as off.
                switchDpOperateBean = new DpOperateBean(deviceBean.getDevId(), groupId, dpId, Boolean.TRUE.equals(deviceBean.getDps().get(dpId)));
                break;
            }
        }
    }

    public boolean hasSwitch() {
        return switchDpOperateBean != null;
    }

    public boolean isDeviceClose() {
        return !switchDpOperateBean.isCurDpValue();
    }

    public DpOperateBean getSwitchDpOperateBean() {
        return switchDpOperateBean;
    }
}
