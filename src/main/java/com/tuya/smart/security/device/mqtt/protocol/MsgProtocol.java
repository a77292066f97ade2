/*
 * Shared last step for the versioned frame readers. Each subclass checks its own framing and
 * signature, then calls dispatch with the ciphertext. dispatch decrypts with the message's
 * localKey, parses the UTF-8 JSON, and sends the result to exactly one callback method, or to none
 * when a dp report is to be ignored.
 */
package com.tuya.smart.security.device.mqtt.protocol;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.bean.CloudControlBean2;
import com.tuya.smart.security.device.mqtt.message.TuyaMessage;
import com.tuya.smart.security.device.utils.PublishMapper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * Reads a message's frame: checks its signature, decrypts it with the localKey and hands the
 * {protocol, t, data} inside to the callback. Protocol 5 (dps) comes as a CloudControlBean2, any
 * other with its number.
 */
public abstract class MsgProtocol {

    public static final String ERROR_SIGN = "SIGN_ERROR";
    public static final String ERROR_DECRYPT = "DECRYPT_ERROR";
    public static final int PROTOCOL_DP = 5;

    protected TuyaMessage mMessage;

    public MsgProtocol(TuyaMessage message) {
        mMessage = message;
    }

    public abstract void excuteProtocol(MsgProtocolCallback callback);

    protected void dispatch(byte[] encrypted, boolean dpReportOnLan, MsgProtocolCallback callback) {
        byte[] decrypted = PublishMapper.aes(Cipher.DECRYPT_MODE, encrypted, mMessage.getLocalKey());
        JSONObject message;
        try {
            // A null result from aes and text that is not JSON both end as the same decrypt error,
            // so the callback cannot tell them apart.
            message = decrypted == null ? null : JSONObject.parseObject(new String(decrypted, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            message = null;
        }
        if (message == null) {
            callback.onError(ERROR_DECRYPT, "cannot read the message");
            return;
        }
        // getIntValue gives 0 when the field is missing, so such a message goes to
        // onSuccessWithProtocol with protocol 0.
        int protocol = message.getIntValue("protocol");
        if (protocol != PROTOCOL_DP) {
            callback.onSuccessWithProtocol(protocol, message);
        } else if (!dpReportOnLan) {
            callback.onSuccess(message.getObject("data", CloudControlBean2.class));
        }
    }

    public interface MsgProtocolCallback {
        void onSuccess(Object successObj);

        void onError(String errorCode, String errorMessage);

        void onSuccessWithProtocol(int protocol, JSONObject protocolObj);
    }
}
