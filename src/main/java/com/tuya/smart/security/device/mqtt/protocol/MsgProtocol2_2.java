package com.tuya.smart.security.device.mqtt.protocol;

import com.tuya.smart.security.device.mqtt.message.TuyaMessage;
import com.tuya.smart.security.device.utils.CloudMqttParams;

import java.util.Arrays;

/**
 * A 2.2 frame after its version text: 4 bytes of CRC32 signature over the rest, s (2 bytes),
 * o (2 bytes), then the ciphertext.
 */
public class MsgProtocol2_2 extends MsgProtocol {

    private static final int SIGN_LENGTH = 4;
    private static final int HEAD_LENGTH = 8;

    public MsgProtocol2_2(TuyaMessage message) {
        super(message);
    }

    @Override
    public void excuteProtocol(MsgProtocolCallback callback) {
        byte[] data = mMessage.getRemData();
        if (data.length <= HEAD_LENGTH || !Arrays.equals(Arrays.copyOf(data, SIGN_LENGTH),
                CloudMqttParams.crc32(Arrays.copyOfRange(data, SIGN_LENGTH, data.length)))) {
            callback.onError(ERROR_SIGN, "signature mismatch");
            return;
        }
        dispatch(Arrays.copyOfRange(data, HEAD_LENGTH, data.length), false, callback);
    }
}
