package com.tuya.smart.security.device.mqtt.message;

import com.tuya.smart.android.common.utils.L;

/**
 * A message on a gateway's or mesh's topic: the payload's leading version text (pv, PV_LENGTH
 * characters such as "2.2") and the rest of the payload (remData), read with the localKey.
 */
public class TuyaMessage {
    private static final String TAG = "TuyaMessage";
    public static final int PV_LENGTH = 3;

    protected String pv;
    protected String topicId;
    protected String localKey;
    protected byte[] remData;

    public TuyaMessage(String pv, String topicId, String localKey, byte[] remData) {
        this.pv = pv;
        this.topicId = topicId;
        this.localKey = localKey;
        this.remData = remData;
    }

    public void dealMessage() {
        L.d(TAG, "topicId: " + topicId + " pv: " + pv);
    }

    public String getPv() {
        return pv;
    }

    public String getLocalKey() {
        return localKey;
    }

    public byte[] getRemData() {
        return remData;
    }
}
