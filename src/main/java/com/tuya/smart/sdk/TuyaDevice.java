/*
 * Wraps one device id. It registers itself on the SDK event bus and forwards matching dp updates
 * to its IDevListener. publishDps checks the dp JSON, then sends it through the hardware manager
 * when the gateway allows LAN control and through CloudControlModel otherwise. TuyaSdk.init must
 * run first, because the constructor needs its application and bus, and onDestroy must be called
 * to stop the events and release the cloud model.
 */
package com.tuya.smart.sdk;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.android.device.event.DpUpdateEventModel;
import com.tuya.smart.android.device.utils.DevUtil;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.security.device.model.CloudControlModel;
import com.tuya.smart.security.device.model.SandRMap;

import java.util.LinkedHashMap;

/**
 * One device: hears its dp updates and sends it dps, over the LAN while its gateway is online
 * there, else through the cloud.
 */
public class TuyaDevice {

    private final String mDevId;
    private final CloudControlModel mCloudControlModel;
    private IDevListener mDevListener;

    public TuyaDevice(String devId) {
        this.mDevId = devId;
        this.mCloudControlModel = new CloudControlModel(TuyaSdk.getApplication());
        // Registers on whichever bus exists now; after a later init this object keeps listening on
        // the old bus.
        TuyaSdk.getEventBus().register(this);
    }

    public String getDevId() {
        return mDevId;
    }

    public void registerDevListener(IDevListener listener) {
        this.mDevListener = listener;
    }

    /**
     * Events for every device arrive here; only those carrying this device's id reach the
     * listener, and none do once onDestroy clears it.
     */
    public void onEventMainThread(DpUpdateEventModel model) {
        if (mDevListener != null && mDevId.equals(model.getDevId())) {
            mDevListener.onDpUpdate(mDevId, model.getDps());
        }
    }

    /**
     * @param dps "{"1":true}"
     */
    public void publishDps(String dps, IControlCallback callback) {
        GwWrapperBean gw = TuyaSmartDevice.getInstance().getGw(mDevId);
        // Unknown device: fails with 11002 before any parsing or sending.
        if (gw == null) {
            callback.onError("11002", "device isn't exist");
            return;
        }
        String gwId = gw.getGwId();
        // LinkedHashMap keeps the dp keys in the order given, so {"1":true,"2":50} stays 1 then 2.
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        if (!DevUtil.checkSendCommond(gwId, mDevId, dpMap)) {
            callback.onError("11001", "DP data error");
            return;
        }
        // One sandO per gateway, created on first use and then shared by every device on that
        // gateway.
        SandO sandO = SandRMap.getInstance().get(gwId);
        if (sandO == null) {
            sandO = new SandO();
            SandRMap.getInstance().put(gwId, sandO);
        }
        if (gw.isIntranetControl()) {
            // onSuccess follows as soon as controlDevice returns; this method waits for no answer
            // from the device.
            TuyaSmartHardwareManager.getInstance().controlDevice(gwId, mDevId, dpMap, sandO);
            // SAdd runs after the LAN send, so the LAN frame is built from the sandO state before
            // the advance.
            sandO.SAdd();
            callback.onSuccess();
        } else {
            // As in controlBlueMesh, the 2.2 frame is built from an advanced sandO.
            sandO.SAdd();
            LinkedHashMap<String, Object> encodedMap = JSONObject.parseObject(DevUtil.encodeRaw(gwId, mDevId, dps, dpMap), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            GwBean gwBean = gw.getGwBean();
            // The callback is handed on, so the cloud model reports this send's success or error.
            mCloudControlModel.control(gwId, mDevId, gwBean.getPv(), gwBean.getLocalKey(), encodedMap, sandO, callback);
        }
    }

    public void onDestroy() {
        mDevListener = null;
        TuyaSdk.getEventBus().unregister(this);
        mCloudControlModel.onDestroy();
    }
}
