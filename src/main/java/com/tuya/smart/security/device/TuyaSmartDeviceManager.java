/*
 * Static helpers that merge incoming data-point updates into the cached device state and turn
 * device, mesh and gateway changes into events through DeviceEventSender. updateDpFromSource
 * parses a JSON dps string, checks it, merges it into the cached device through updateLocalDps and
 * then emits a dp event carrying only the received values. dealWithHgwUpdate reacts to a LAN
 * gateway coming online or going offline by updating the cached gateway wrapper and emitting a
 * gateway event. The class keeps no state of its own beyond its log tag, and reads device and
 * gateway data from the TuyaSmartDevice singleton.
 */
package com.tuya.smart.security.device;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.business.GwBusiness;
import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.android.device.utils.DevUtil;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.android.hardware.event.HgwUpdateEventModel;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.security.hardware.enums.ActiveEnum;
import com.tuya.smart.security.hardware.enums.GwModeEnum;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TuyaSmartDeviceManager {

    private static final String TAG = "TuyaSmartDeviceManager";

    public static void updateDpFromSource(String gwId, String devId, String dps, boolean isCloud) {
        // A LinkedHashMap keeps the data points in the order they appear in the JSON, so the event
        // built later lists them in the same order.
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        DevUtil.decodeRaw(gwId, devId, dpMap);
        //校验dps，以防止修改数据信息
        if (!DevUtil.checkReceiveCommond(gwId, devId, dpMap)) {
            L.d(TAG, "checkReceiveCommond error");
            // A failed check stops here, before the cache is touched, so rejected values are
            // neither stored nor reported.
            return;
        }

        Map<String, Object> updateDpMap = updateLocalDps(gwId, devId, dpMap);

        // Null means the device is not cached; an empty map means the payload held no data points.
        // In both cases no event is sent.
        if (updateDpMap == null || updateDpMap.size() <= 0) {
            return;
        }

        L.d(TAG, "Cloud: " + isCloud + " dps: " + dps);
        // The event carries only the received values, serialized again after decoding, not the
        // whole merged dps map.
        notifyDpChanged(gwId, devId, JSONObject.toJSONString(updateDpMap), isCloud);
    }

    public static void notifyMeshDpChanged(String bleIds, String cid, String localId, int networkType, String dps) {
        DeviceEventSender.meshDpUpdate(bleIds, cid, localId, networkType, dps);
    }

    /**
     * Copies every received data point over the cached ones, overwriting keys that already exist,
     * and returns the received map itself. For example, cached {1:true, 2:5} plus received {2:7}
     * leaves the cache as {1:true, 2:7} and returns {2:7}.
     */
    private static Map<String, Object> updateLocalDps(String gwId, String devId, Map<String, Object> dpMap) {
        DevWrapperBean devWrapperBean = TuyaSmartDevice.getInstance().getDev(gwId, devId);
        if (null == devWrapperBean) {
            return null;
        }
        Map<String, Object> localDpMap = TuyaSmartDevice.getInstance().getDps(gwId, devId);
        if (null == localDpMap) {
            // When the device has no dps yet, a new map is attached to its bean so that the merged
            // values stay on the cached device.
            localDpMap = new HashMap<>();
            devWrapperBean.getDeviceBean().setDps(localDpMap);
        }

        for (Map.Entry<String, Object> entry : dpMap.entrySet()) {
            localDpMap.put(entry.getKey(), entry.getValue());
        }
        return dpMap;
    }

    public static void notifyGwRelationChanged(boolean isReport) {
        DeviceEventSender.gwRelationUpdate(isReport);
    }

    private static void notifyDpChanged(String gwId, String devId, String data, boolean isCloud) {
        DeviceEventSender.dpUpdate(gwId, devId, data, isCloud);
    }

    public static void notifyDevChanged(String gwId, String devId) {
        DeviceEventSender.devUpdate(gwId, devId);
    }

    public static void dealWithHgwUpdate(HgwUpdateEventModel hgwUpdateEventModel, TuyaSmartHardwareManager tuyaSmartHardwareManager, GwBusiness gwBusiness) {
        L.d(TAG, "online: " + hgwUpdateEventModel.isOnline + "; gwid: " + hgwUpdateEventModel.getGw().getGwId());
        HgwBean hgwBean = hgwUpdateEventModel.getGw();
        boolean isOnline = hgwUpdateEventModel.isOnline();
        GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(hgwBean.getGwId());

        if (isOnline) {
            // An unactivated gateway needs no cached wrapper. In AP mode its id is stored on the
            // activation model; in any other mode a discovery event is sent.
            if (ActiveEnum.UNACTIVE.getType() == hgwBean.getActive()) {
                //未激活设备：AP 模式记录网关 id，其他模式发送发现设备事件
                if (hgwBean.getMode() == GwModeEnum.AP.getType()) {
                    TuyaSmartDevice.getInstance().getActiveModel().setGwId(hgwBean.getGwId());
                } else {
                    DeviceEventSender.deviceFind(hgwUpdateEventModel.getGw());
                }
            } else if (gwWrapperBean != null && ActiveEnum.ACTIVED.getType() == hgwBean.getActive()) {
                L.d(TAG, "add new gw");
                gwWrapperBean.setHgwBean(hgwBean);//添加新增的网关
                tuyaSmartHardwareManager.queryDp(gwWrapperBean.getGwId());

                GwBean gwBean = gwWrapperBean.getGwBean();
                // The location is pushed only when the gateway has no coordinates of its own and
                // the SDK does have some.
                boolean hasLatOrLon = TuyaUtil.hasLatOrLon(gwBean.getLat(), gwBean.getLon());
                if (!hasLatOrLon) {
                    boolean hasLatOrLonSdk = TuyaUtil.hasLatOrLon(TuyaSdk.getLatitude(), TuyaSdk.getLongitude());
                    if (hasLatOrLonSdk) {
                        gwBusiness.gwLocationUpdate(gwBean.getGwId());
                    }
                }
                notifyGwChanged(gwWrapperBean.getGwId(), gwWrapperBean.getGwBean().getIsShare(), 2);
            }
        } else if (gwWrapperBean != null) {
            L.d(TAG, "remove gw");
            // Clearing the LAN bean marks the cached gateway as no longer reachable on the local
            // network, while the wrapper stays in the cache.
            gwWrapperBean.setHgwBean(null);
            notifyGwChanged(gwWrapperBean.getGwId(), gwWrapperBean.getGwBean().getIsShare(), 2);
        }
    }

    public static void notifyGwChanged(String gwId, Boolean isShare, int operationRange) {
        L.d(TAG, "gwId: " + gwId + "; isShare: " + isShare + "; mode: " + operationRange);
        DeviceEventSender.gwUpdate(gwId, isShare, operationRange);
    }
}
