/*
 * Handles a message that arrived on a mesh topic, choosing a parser by the protocol version `pv`.
 * Version 2.2 is tested first, so a `pv` that passes both checks takes the 2.2 path. Each path
 * runs an `MsgProtocol` parser with a callback. Data-point results go to `TuyaSmartDeviceManager`.
 * Protocol-numbered results are handed to handlers that report through `DeviceEventSender`: 25 for
 * online/offline state and 29 for raw data. `topicId` is the key for every update.
 */
package com.tuya.smart.security.device.mqtt.message;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.bean.CloudControlBean2;
import com.tuya.smart.android.device.bean.CloudControlRawBean;
import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.security.device.TuyaSmartDeviceManager;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol2_1;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol2_2;
import com.tuya.smart.security.device.protocol.Protocol_25_DataBean;

import java.util.List;

public class BlueMeshMessage extends TuyaMessage {
    private static final String TAG = "BlueMeshMessage";

    public BlueMeshMessage(String pv, String topicId, String localKey, byte[] remData) {
        super(pv, topicId, localKey, remData);
    }

    @Override
    public void dealMessage() {
        // The base handling runs before any version check, so it also runs for an unsupported
        // `pv`.
        super.dealMessage();
        if (TuyaUtil.checkPvVersion(pv, 2.2F)) {//2.2版本
            dealMessage_2_2();
        } else if (TuyaUtil.checkPvVersion(pv, 2.1F)) {//2.1版本
            dealMessage_2_1();
        } else {//不支持当前协议版本
            L.d(TAG, "云协议版本：" + pv + " App最大支持：" + 2.1F);
        }
    }

    /**
     * 2.1的云协议处理
     */
    private void dealMessage_2_1() {
        // The flag that `GWMessage` derives from the gateway's LAN-control state is fixed to false
        // for mesh messages.
        MsgProtocol2_1 msgProtocol_2_1 = new MsgProtocol2_1(this, false);
        msgProtocol_2_1.excuteProtocol(new MsgProtocol.MsgProtocolCallback() {
            @Override
            public void onSuccess(Object successObj) {
                CloudControlBean2 cloudControlBean = (CloudControlBean2) successObj;
                L.d(TAG, JSONObject.toJSONString(cloudControlBean));
                // The 2.1 path keeps per-node detail: `cid`, `devId` and `ctype` go with the data
                // points, which are re-serialized to a JSON string.
                TuyaSmartDeviceManager.notifyMeshDpChanged(topicId, cloudControlBean.getCid(), cloudControlBean.getDevId(), cloudControlBean.getCtype(), JSONObject.toJSONString(cloudControlBean.getDps()));
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }

            @Override
            public void onSuccessWithProtocol(int protocol, JSONObject protocolObj) {
                // Only protocols 25 and 29 are acted on; any other number is silently ignored.
                switch (protocol) {
                    case 25:
                        dealProtocol25(protocolObj);
                        break;
                    case 29:
                        dealProtocol29(protocolObj);
                        break;
                }
            }
        });
    }

    /**
     * mesh原始数据上报（base64编码）
     */
    private void dealProtocol29(JSONObject protocolObj) {
        // Requires the message's `data` object to carry a `raw` string. That string is Base64
        // text, decoded from its bytes into the payload.
        CloudControlRawBean cloudControlRawBean = protocolObj.getObject("data", CloudControlRawBean.class);
        String rawStr = cloudControlRawBean.getRaw();
        byte[] rawBytes = Base64.decodeBase64(rawStr.getBytes());
        // The hex dump is for logging only; the decoded bytes themselves are what gets reported.
        L.d(TAG,HexUtil.bytesToHexString(rawBytes));
        DeviceEventSender.meshRawReport(topicId, rawBytes);
    }

    /**
     * mesh在线离线状态处理
     */
    private void dealProtocol25(JSONObject protocolObj) {
        Protocol_25_DataBean onlineStatusBean = protocolObj.getObject("data", Protocol_25_DataBean.class);
        // The two lists from `data` are passed unchanged, online before offline, as the sender's
        // argument order requires.
        List<String> offlines = onlineStatusBean.getOffline();
        List<String> onlines = onlineStatusBean.getOnline();
        DeviceEventSender.meshOnlineStatusUpdate(topicId, onlines, offlines);
    }

    private void dealMessage_2_2() {
        MsgProtocol2_2 msgProtocol_2_2 = new MsgProtocol2_2(this);
        msgProtocol_2_2.excuteProtocol(new MsgProtocol.MsgProtocolCallback() {
            @Override
            public void onSuccess(Object successObj) {
                CloudControlBean2 cloudControlBean = (CloudControlBean2) successObj;
                // Unlike the 2.1 path, no node id is passed; `topicId` is given as both
                // identifiers, with the data points as JSON and the flag set to true.
                TuyaSmartDeviceManager.updateDpFromSource(topicId, topicId, JSONObject.toJSONString(cloudControlBean.getDps()), true);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }

            @Override
            public void onSuccessWithProtocol(int protocol, JSONObject protocolObj) {
                // The 2.2 path handles only protocol 25, so raw reports (29) are ignored here.
                switch (protocol) {
                    case 25:
                        dealProtocol25(protocolObj);
                        break;
                }
            }
        });
    }
}
