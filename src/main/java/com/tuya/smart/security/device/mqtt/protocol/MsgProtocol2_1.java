package com.tuya.smart.security.device.mqtt.protocol;

import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.security.device.mqtt.message.TuyaMessage;
import com.tuya.smart.security.device.utils.CloudMqttParams;

import java.nio.charset.StandardCharsets;

/**
 * A 2.1 frame after its version text: 32 hex characters of MD5 signature, then the Base64 text
 * of the ciphertext. A gateway controlled over the LAN (isIntranet) takes its dp reports from the
 * LAN, so its dp reports here are dropped.
 */
public class MsgProtocol2_1 extends MsgProtocol {

    private static final int SIGN_LENGTH = 32;
    private final boolean mIsIntranet;

    public MsgProtocol2_1(TuyaMessage message, boolean isIntranet) {
        super(message);
        mIsIntranet = isIntranet;
    }

    @Override
    public void excuteProtocol(MsgProtocolCallback callback) {
        String text = new String(mMessage.getRemData(), StandardCharsets.UTF_8);
        if (text.length() <= SIGN_LENGTH || !text.substring(0, SIGN_LENGTH).equals(
                CloudMqttParams.generateSignature2_1(mMessage.getPv(), text.substring(SIGN_LENGTH), mMessage.getLocalKey()))) {
            callback.onError(ERROR_SIGN, "signature mismatch");
            return;
        }
        byte[] encrypted;
        try {
            encrypted = Base64.decodeBase64(text.substring(SIGN_LENGTH).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            callback.onError(ERROR_DECRYPT, "bad Base64");
            return;
        }
        dispatch(encrypted, mIsIntranet, callback);
    }
}
