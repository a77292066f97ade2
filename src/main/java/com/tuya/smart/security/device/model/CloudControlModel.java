/*
 * Builds device control messages, encrypts them with the device's local key, signs them and
 * publishes them over MQTT through the MqttModel singleton. The protocol version string picks the
 * wire format. Under 2.0 the format is a signed JSON bean. Under 2.1 it is one string of version,
 * signature and ciphertext. Under 2.2 it is a binary frame that also carries the two values of a
 * SandO. For mesh sends, SandO state is kept per mesh id in the SandRMap singleton, so successive
 * sends to one mesh share and advance the same object.
 */
package com.tuya.smart.security.device.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.bean.CloudControlBean;
import com.tuya.smart.android.device.bean.CloudControlRawBean;
import com.tuya.smart.android.device.bean.PublishBean;
import com.tuya.smart.android.device.bean.PublishBean2_1;
import com.tuya.smart.android.device.bean.PublishBean2_2;
import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.android.device.bean.SubDevGetDpBean;
import com.tuya.smart.android.device.model.ICloudControlModel;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.security.device.MqttModel;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol;
import com.tuya.smart.security.device.utils.ByteUtlis;
import com.tuya.smart.security.device.utils.CloudMqttParams;
import com.tuya.smart.security.device.utils.PublishMapper;

import java.util.List;
import java.util.Map;

public class CloudControlModel extends BaseModel implements ICloudControlModel {

    private static final String TAG = "CloudControlModel";


    public CloudControlModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    public CloudControlModel(Context context) {
        super(context);
    }

    public void control2_0(String gwId, String devId, String version, String localKey, Map<String, Object> dps, IControlCallback callback) {

        CloudControlBean cloudControlBean = new CloudControlBean();
        cloudControlBean.setDevId(devId);
        cloudControlBean.setGwId(gwId);
        cloudControlBean.setDps(dps);

        // The payload is the bean serialized with WriteMapNullValue, so a dp mapped to null is
        // sent as an explicit JSON null instead of being dropped.
        PublishBean publishBean = PublishMapper.buildPublishBean(gwId, TimeStampManager.instance().getCurrentTimeStamp(), version, MsgProtocol.PROTOCOL_DP, JSONObject.toJSONString(cloudControlBean, SerializerFeature.WriteMapNullValue));

        PublishBean devicePublishBean = PublishMapper.encryptPublishWithLocalKey(publishBean, localKey);

        // The signature is computed over the already-encrypted bean, so it must follow the
        // encryption step.
        devicePublishBean.setSign(CloudMqttParams.generateSignature(devicePublishBean, localKey));

        // PublishBean is neither String nor byte[], so this resolves to the Object overload, which
        // serializes the whole bean to JSON and publishes it on the gwId topic.
        control(gwId, devicePublishBean, callback);
    }


    @Override
    public void control(String gwId, String devId, String version, String localKey, Map<String, Object> dps, SandO sandO, IControlCallback callback) {

        // The timing covers only building and handing off the message, not delivery.
        long start = System.currentTimeMillis();

        JSONObject control = new JSONObject();
        // The JSON devId is set to gwId, not devId. Only the 2.0 branch uses the separate devId
        // argument.
        control.put("devId", gwId);
        control.put("dps", dps);

        // Versions are tested from 2.2 down to 2.0 and the first check that passes picks the
        // format. If none passes, nothing is published and the callback is never invoked.
        if (TuyaUtil.checkPvVersion(version, 2.2F)) {
            control2_2(gwId, control, version, localKey, sandO, callback);
        } else if (TuyaUtil.checkPvVersion(version, 2.1F)) {
            control2_1(gwId, control, version, localKey, callback);
        } else if (TuyaUtil.checkPvVersion(version, 2.0F)) {
            control2_0(gwId, devId, version, localKey, dps, callback);
        }
        long end = System.currentTimeMillis();
        L.d(TAG, "control :" + (end - start));
    }


    private void control2_1(String devId, JSONObject control, String version, String localKey, IControlCallback callback) {
        // Fixes the protocol to PROTOCOL_DP, the same value the 2.0 path passes.
        control2_1(devId, control, version, localKey, MsgProtocol.PROTOCOL_DP, callback);
    }

    private void control2_2(String devId, JSONObject control, String version, String localKey, SandO sandO, IControlCallback callback) {
        control2_2(devId, control, version, localKey, sandO, MsgProtocol.PROTOCOL_DP, callback);

    }


    /**
     * The 2.1 message is one string: version, then the md5 signature, then the encrypted text. If
     * encryption yields an empty string or signing yields null, the method returns without
     * publishing or calling the callback.
     */
    private void control2_1(String devId, Object control, String version, String localKey, int protocol, IControlCallback callback) {

        PublishBean2_1 publishBean2_1 = PublishMapper.buildPublishBean2_1(TimeStampManager.instance().getCurrentTimeStamp(), protocol, control);

        String encrypted = PublishMapper.encryptPublishWithLocalKey2_1(publishBean2_1, localKey);

        if (!TextUtils.isEmpty(encrypted)) {
            String md5 = CloudMqttParams.generateSignature2_1(version, encrypted, localKey);

            if (md5 != null) {
                control(devId, version + md5 + encrypted, callback);
            }
        }
    }


    /**
     * Builds the 2.2 binary frame in this order: version bytes, signature, the converted S value,
     * the converted O value, then the encrypted body. A null ciphertext or signature is only
     * logged; the callback is not called.
     */
    private void control2_2(String devId, Object control, String version, String localKey, SandO sandO, int protocol, IControlCallback callback) {


        PublishBean2_2 publishBean2_2 = PublishMapper.buildPublishBean2_2(TimeStampManager.instance().getCurrentTimeStamp(), protocol, control);

        byte[] encrypted = PublishMapper.encryptPublishWithLocalKey2_2(publishBean2_2, localKey);

        if (encrypted == null) {
            L.d(TAG, "control2_2 bytes == null");
            return;
        }
        // The signature depends on the current sandO state as well as the ciphertext, so sandO
        // must already be advanced by the caller.
        byte[] sign = CloudMqttParams.generateSignature2_2(sandO, encrypted);

        if (sign == null) {
            L.d(TAG, "control2_2 sign == null");
            return;
        }

        long start = System.currentTimeMillis();
        int s = sandO.getS();
        int o = sandO.getO();
        byte[] sAndO12 = ByteUtlis.intToBytes2(s);
        byte[] sAndO34 = ByteUtlis.intToBytes2(o);
        byte[] bytes = ByteUtlis.contact(version.getBytes(), sign, sAndO12, sAndO34, encrypted);
        control(devId, bytes, callback);
        long end = System.currentTimeMillis();
        L.d(TAG, "cloud control " + (end - start));
    }


    private void control(String topicId, byte[] bytes, IControlCallback callback) {
        MqttModel.getInstance().publish(topicId, bytes, callback);
    }

    /**
     * Java picks this overload for any argument that is not a String or byte[], such as the
     * PublishBean sent by control2_0.
     */
    private void control(String gwId, Object publishBean, IControlCallback callback) {
        control(gwId, JSONObject.toJSONString(publishBean), callback);
    }

    /**
     * Both the 2.0 JSON and the concatenated 2.1 string reach MqttModel through this text
     * overload.
     */
    private void control(String gwId, String message, IControlCallback callBack) {
        L.d(TAG, "control: " + gwId);
        MqttModel.getInstance().publish(gwId, message, callBack);


    }


    @Override
    public void remove(String topicId) {
        MqttModel.getInstance().unSubscribleDev(topicId);


    }

    @Override
    public void remove(String[] topicIdArr) {
        MqttModel.getInstance().unSubscribleDevs(topicIdArr);
    }

    /**
     * Nothing is held beyond the MqttModel singleton, so there is nothing to release.
     */
    @Override
    public void onDestroy() {

    }


    /**
     * The sub-device id and type go into cid and ctype beside the dps, so the mesh gateway can
     * route the command to one sub-device.
     */
    public void controlBlueMesh(String meshId, String pv, String localKey, String subDevId, int subDevType, Map<String, Object> dps, IControlCallback iControlCallback) {
        L.d(TAG, "controlBlueMesh");
        JSONObject map = new JSONObject();
        map.put("cid", subDevId);
        map.put("ctype", subDevType);
        map.put("dps", dps);

        controlBlueMesh(meshId, pv, localKey, map, MsgProtocol.PROTOCOL_DP, iControlCallback);//dp 控制

    }

    /**
     * Carries a SubDevGetDpBean instead of a dps map, sent through the same mesh path under its
     * own protocol number.
     */
    public void getBlueMeshDp(String meshId, String pv, String localKey, String subDevId, List<Integer> dpIds, IControlCallback iControlCallback) {
        SubDevGetDpBean subDevGetDpBean = new SubDevGetDpBean();
        subDevGetDpBean.setDpId(dpIds);
        subDevGetDpBean.setDevId(subDevId);
        controlBlueMesh(meshId, pv, localKey, subDevGetDpBean, 24, iControlCallback);

    }

    public void controlBlueMesh(String meshId, String pv, String localKey, byte[] datas, IControlCallback iControlCallback) {
        L.d(TAG, "controlBlueMesh");
        CloudControlRawBean cloudControlRawBean = new CloudControlRawBean();
        // The raw bytes are Base64-encoded so that they can sit as text in the JSON bean. The
        // Base64 output is ASCII, so building a String from it keeps it intact.
        byte[] base64 = Base64.encodeBase64(datas);
        String rawStr = new String(base64);
        cloudControlRawBean.setRaw(rawStr);
        L.d(TAG, cloudControlRawBean.getRaw());
        controlBlueMesh(meshId, pv, localKey, cloudControlRawBean, 28, iControlCallback);//透传给设备


    }

    /**
     * Only versions 2.1 and 2.2 are handled here. Any other version reports error 13005 to the
     * callback when one is given, and sends nothing.
     */
    public void controlBlueMesh(String meshId, String pv, String localKey, Object object, int protocol, IControlCallback iControlCallback) {


        if (TuyaUtil.checkPvVersion(pv, 2.2F)) {
            // For each mesh id, one SandO is fetched or created on first use and stored in
            // SandRMap, so later sends reuse it. SAdd is called on it before every 2.2 frame,
            // unlike control(), where the caller supplies the SandO.
            SandO sandO = SandRMap.getInstance().get(meshId);
            if (sandO == null) {
                sandO = new SandO();
                SandRMap.getInstance().put(meshId, sandO);
            }
            sandO.SAdd();
            control2_2(meshId, object, pv, localKey, sandO, protocol, iControlCallback);
        } else if (TuyaUtil.checkPvVersion(pv, 2.1F)) {
            control2_1(meshId, object, pv, localKey, protocol, iControlCallback);
        } else if (iControlCallback != null) {
            iControlCallback.onError("13005", "协议不支持");
        }

    }


}
