package com.tuyasmart.stencil.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * One switch dp of a device (groupId -1) or of a group, with its current value.
 */
public class DpOperateBean {
    private final String devId;
    private final long groupId;
    private final String dpId;
    private boolean curDpValue;

    public DpOperateBean(String devId, long groupId, String dpId, boolean curDpValue) {
        this.devId = devId;
        this.groupId = groupId;
        this.dpId = dpId;
        this.curDpValue = curDpValue;
    }

    public String getDevId() {
        return devId;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getDpId() {
        return dpId;
    }

    public boolean isCurDpValue() {
        return curDpValue;
    }

    public void setCurDpValue(boolean curDpValue) {
        this.curDpValue = curDpValue;
    }

    /**
     * @return the command turning the switch the other way, e.g. "{"1":false}"
     */
    public String getDps() {
        JSONObject dps = new JSONObject();
        dps.put(dpId, !curDpValue);
        return dps.toJSONString();
    }
}
