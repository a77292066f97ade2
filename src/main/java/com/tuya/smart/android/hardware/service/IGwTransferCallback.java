package com.tuya.smart.android.hardware.service;

import com.tuya.smart.android.hardware.intranet.api.response.HResponse;

/**
 * What a TCPConnect reports about its gateway.
 */
public interface IGwTransferCallback {

    void onGwOnlineChanged(String gwId, boolean isOnline);

    /**
     * A frame from a gateway that speaks text.
     */
    void onResult(HResponse result);

    /**
     * A frame from a gateway of version 3.2 or later, which speaks binary.
     */
    void onResult3_2(HResponse result);
}
