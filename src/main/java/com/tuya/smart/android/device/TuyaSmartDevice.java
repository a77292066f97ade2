/*
 * Singleton cache of the home the cloud returns. queryDevList fetches it through GwBusiness, and
 * cacheHome rebuilds the gateway map and group list and feeds meshes to the mesh cache. Only after
 * that do the MQTT subscriptions and gateway-relation listeners refresh. The volatile map and list
 * are replaced whole rather than edited, so readers see either the old home or the new one. Each
 * refresh carries a gateway's hgw bean from its old wrapper to the new one.
 */
package com.tuya.smart.android.device;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.DevWrapperBean;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.business.GwBusiness;
import com.tuya.smart.android.device.model.ActiveModel;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.android.hardware.event.HgwUpdateEventModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.security.device.MqttModel;
import com.tuya.smart.security.device.TuyaSmartDeviceManager;
import com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The home's gateways with their devices and dps, and its groups, as the cloud last gave them; its
 * meshes go to the mesh cache.
 */
public class TuyaSmartDevice {

    private static final String TAG = "TuyaSmartDevice";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static TuyaSmartDevice sInstance;

    private final GwBusiness mGwBusiness = new GwBusiness();
    private final ActiveModel mActiveModel = new ActiveModel();
    /**
     * LinkedHashMap keeps the cloud's gateway order, which getGwList and getDevList follow.
     */
    private volatile Map<String, GwWrapperBean> mGws = new LinkedHashMap<>();
    private volatile List<GroupBean> mGroups = new ArrayList<>();

    public static synchronized TuyaSmartDevice getInstance() {
        if (sInstance == null) {
            sInstance = new TuyaSmartDevice();
        }
        return sInstance;
    }

    public void queryDevList() {
        mGwBusiness.queryDevList(new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                // A failure leaves the previous cache as it was.
                L.e(TAG, "queryDevList " + bizResponse.getErrorCode() + " " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, JSONObject bizResult, String apiName) {
                // The cache is filled first, so subscribeAll and the relation listeners act on the
                // new home.
                cacheHome(bizResult);
                MqttModel.getInstance().subscribeAll();
                TuyaSmartDeviceManager.notifyGwRelationChanged(false);
            }
        });
    }

    private void cacheHome(JSONObject home) {
        // Built in a fresh map and published at the end, so lookups never see a half-built home.
        Map<String, GwWrapperBean> gws = new LinkedHashMap<>();
        JSONArray gwArray = home.getJSONArray("gws");
        // A missing "gws" array yields a home with no gateways.
        for (int i = 0; gwArray != null && i < gwArray.size(); i++) {
            JSONObject gw = gwArray.getJSONObject(i);
            GwWrapperBean gwWrapperBean = new GwWrapperBean(gw.toJavaObject(GwBean.class));
            JSONArray devices = gw.getJSONArray("devices");
            if (devices != null) {
                for (DeviceBean deviceBean : devices.toJavaList(DeviceBean.class)) {
                    gwWrapperBean.putDev(new DevWrapperBean(deviceBean));
                }
            }
            // A gateway still online on the LAN stays controllable there.
            GwWrapperBean old = mGws.get(gwWrapperBean.getGwId());
            if (old != null) {
                gwWrapperBean.setHgwBean(old.getHgwBean());
            }
            gws.put(gwWrapperBean.getGwId(), gwWrapperBean);
        }
        JSONArray groups = home.getJSONArray("groups");
        // A missing "groups" array gives an empty list rather than null.
        mGroups = groups == null ? new ArrayList<GroupBean>() : new ArrayList<>(groups.toJavaList(GroupBean.class));
        JSONArray meshes = home.getJSONArray("meshes");
        for (int i = 0; meshes != null && i < meshes.size(); i++) {
            // Meshes are added to the cache, not replacing what it holds.
            TuyaBlueMeshCacheManager.getMeshInstance().addBlueMeah(meshes.getObject(i, BlueMeshBean.class));
        }
        // This single assignment publishes the rebuilt gateways.
        mGws = gws;
    }

    /**
     * @param id a gateway id, or the id of a device whose gateway is returned
     */
    public GwWrapperBean getGw(String id) {
        // Example: getGw("d1"), where d1 is a device of gateway g1, misses the key, then the scan
        // returns g1's wrapper; a device listed under two gateways resolves to the first in map
        // order.
        GwWrapperBean gw = mGws.get(id);
        if (gw == null) {
            for (GwWrapperBean bean : mGws.values()) {
                if (bean.getDev(id) != null) {
                    return bean;
                }
            }
        }
        return gw;
    }

    public List<GwWrapperBean> getGwList() {
        // A copy, so callers cannot change the map.
        return new ArrayList<>(mGws.values());
    }

    public DevWrapperBean getDev(String gwId, String devId) {
        GwWrapperBean gw = getGw(gwId);
        return gw == null ? null : gw.getDev(devId);
    }

    public Map<String, Object> getDps(String gwId, String devId) {
        DevWrapperBean dev = getDev(gwId, devId);
        // Null when the gateway or device is unknown; otherwise the DeviceBean's own dps map.
        return dev == null ? null : dev.getDeviceBean().getDps();
    }

    public List<DeviceBean> getDevList() {
        List<DeviceBean> devList = new ArrayList<>();
        for (GwWrapperBean gw : mGws.values()) {
            for (DevWrapperBean dev : gw.getDevs()) {
                devList.add(dev.getDeviceBean());
            }
        }
        return devList;
    }

    public List<GroupBean> getGroupList() {
        return mGroups;
    }

    public GroupBean getGroupBean(long groupId) {
        for (GroupBean groupBean : mGroups) {
            if (groupBean.getId() == groupId) {
                return groupBean;
            }
        }
        return null;
    }

    public void removeGroup(long groupId) {
        List<GroupBean> groups = new ArrayList<>(mGroups);
        // An unknown id makes getGroupBean return null, and removing null leaves the list
        // unchanged.
        groups.remove(getGroupBean(groupId));
        mGroups = groups;
    }

    public ActiveModel getActiveModel() {
        return mActiveModel;
    }

    public void onEventMainThread(HgwUpdateEventModel model) {
        // Hands the LAN gateway update to TuyaSmartDeviceManager with the hardware manager and
        // this GwBusiness.
        TuyaSmartDeviceManager.dealWithHgwUpdate(model, TuyaSmartHardwareManager.getInstance(), mGwBusiness);
    }
}
