/*
 * Each static method wraps its arguments in an immutable event model and posts it on the SDK event
 * bus through post, the only place the bus is reached. mqttArrived works differently: it splits an
 * MQTT payload into version text and body. It then hands the body, with the matching local key, to
 * a gateway or mesh message handler.
 */
package com.tuya.smart.android.device.event;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager;
import com.tuya.smart.security.device.mqtt.message.BlueMeshMessage;
import com.tuya.smart.security.device.mqtt.message.GWMessage;
import com.tuya.smart.security.device.mqtt.message.TuyaMessage;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.Arrays;
import java.util.List;

/**
 * Posts the device layer's events on the SDK's event bus.
 */
public class DeviceEventSender {

    /**
     * The topic's last part is a gateway's or mesh's id; the payload starts with the version text.
     */
    public static void mqttArrived(String topic, MqttMessage message) {
        // For topic "a/b/gw1", lastIndexOf finds the last slash, so topicId is "gw1". A topic with
        // no slash gives -1 + 1 = 0 and keeps the whole topic.
        String topicId = topic.substring(topic.lastIndexOf('/') + 1);
        byte[] payload = message.getPayload();
        // A payload shorter than the version prefix is dropped before any slicing.
        if (payload.length < TuyaMessage.PV_LENGTH) {
            return;
        }
        String pv = new String(payload, 0, TuyaMessage.PV_LENGTH);
        // A copy of the bytes after the prefix; it is empty when the payload is exactly the
        // prefix.
        byte[] remData = Arrays.copyOfRange(payload, TuyaMessage.PV_LENGTH, payload.length);
        GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(topicId);
        BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(topicId);
        // Both lookups run before this test. An id known as a gateway is handled as one even if a
        // mesh shares it, and an id known to neither is ignored.
        if (gwWrapperBean != null) {
            new GWMessage(pv, topicId, gwWrapperBean.getGwBean().getLocalKey(), remData).dealMessage();
        } else if (blueMeshBean != null) {
            new BlueMeshMessage(pv, topicId, blueMeshBean.getLocalKey(), remData).dealMessage();
        }
    }

    public static void gwRelationUpdate(boolean isReport) {
        post(new GwRelationUpdateEventModel(isReport));
    }

    public static void gwUpdate(String gwId, Boolean isShare, int operationRange) {
        post(new GwUpdateEventModel(gwId, isShare, operationRange));
    }

    public static void dpUpdate(String gwId, String devId, String dps, boolean isFromCloud) {
        post(new DpUpdateEventModel(gwId, devId, dps, isFromCloud));
    }

    public static void devUpdate(String gwId, String devId) {
        post(new DevUpdateEventModel(gwId, devId));
    }

    public static void meshDpUpdate(String meshId, String cid, String devId, int ctype, String dps) {
        post(new MeshDpUpdateEventModel(meshId, cid, devId, ctype, dps));
    }

    public static void meshOnlineStatusUpdate(String meshId, List<String> online, List<String> offline) {
        post(new MeshOnlineStatusUpdateEventModel(meshId, online, offline));
    }

    public static void meshRawReport(String meshId, byte[] raw) {
        post(new MeshRawReportEventModel(meshId, raw));
    }

    public static void deviceFind(HgwBean hgwBean) {
        post(new DeviceFindEventModel(hgwBean));
    }

    public static void groupDeviceListChanged() {
        post(new GroupDeviceListChangedEventModel());
    }

    private static void post(Object event) {
        TuyaSdk.getEventBus().post(event);
    }
}
