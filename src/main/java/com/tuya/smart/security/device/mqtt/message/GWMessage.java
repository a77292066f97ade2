/*
 * Handles a message on a gateway topic. It first looks up the cached gateway, then picks a 2.2 or
 * 2.1 parser from `pv`, checking 2.2 first. On success, both paths push the data points as a JSON
 * string to `TuyaSmartDeviceManager.updateDpFromSource`, with `topicId` as both identifiers and
 * the flag true. Protocol-numbered results and errors are ignored on both paths, unlike the mesh
 * handler.
 */
package com.tuya.smart.security.device.mqtt.message;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.CloudControlBean2;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.security.device.TuyaSmartDeviceManager;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol2_1;
import com.tuya.smart.security.device.mqtt.protocol.MsgProtocol2_2;

public class GWMessage extends TuyaMessage {
    private static final String TAG = "GWMessage ggg";


    public GWMessage(String pv, String topicId, String localKey, byte[] remData) {
        super(pv, topicId, localKey, remData);
    }

    @Override
    public void dealMessage() {
        // This lookup runs for every version, but only the 2.1 path uses it. A gateway no longer
        // cached counts as not controlled over the LAN. Unlike BlueMeshMessage, this method does
        // not call super.dealMessage().
        GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(topicId);

        if (TuyaUtil.checkPvVersion(pv, 2.2F)) {//2.2版本
            L.d(TAG,"pv_2_2");

            dealMessage_2_2();
        } else if (TuyaUtil.checkPvVersion(pv, 2.1F)) {//2.1版本
            L.d(TAG,"pv_2_1");

            dealMessage_2_1(gwWrapperBean);
        } else {//不支持当前协议版本
            L.d(TAG, "云协议版本：" + pv + " App最大支持：" + 2.1F);
        }
    }

    /**
     * The 2.2 parser takes only this message, so the gateway lookup done in `dealMessage` is not
     * needed here.
     */
    private void dealMessage_2_2() {
        MsgProtocol2_2 msgProtocol_2_2 = new MsgProtocol2_2(this);
        msgProtocol_2_2.excuteProtocol(new MsgProtocol.MsgProtocolCallback() {
            @Override
            public void onSuccess(Object successObj) {
                CloudControlBean2 cloudControlBean = (CloudControlBean2) successObj;
                TuyaSmartDeviceManager.updateDpFromSource(topicId, topicId, JSONObject.toJSONString(cloudControlBean.getDps()), true);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }

            @Override
            public void onSuccessWithProtocol(int protocol, JSONObject protocolObj) {

            }
        });
    }

    private void dealMessage_2_1(GwWrapperBean gwWrapperBean) {
        // The second argument is true only when the gateway is cached and reports LAN control; a
        // null wrapper yields false instead of a null dereference.
        MsgProtocol2_1 msgProtocol_2_1 = new MsgProtocol2_1(this, gwWrapperBean != null && gwWrapperBean.isIntranetControl());
        msgProtocol_2_1.excuteProtocol(new MsgProtocol.MsgProtocolCallback() {
            @Override
            public void onSuccess(Object successObj) {
                CloudControlBean2 cloudControlBean = (CloudControlBean2) successObj;
                TuyaSmartDeviceManager.updateDpFromSource(topicId, topicId, JSONObject.toJSONString(cloudControlBean.getDps()), true);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }

            @Override
            public void onSuccessWithProtocol(int protocol, JSONObject protocolObj) {

            }
        });
    }
}
