/*
 * Contract for the pairing steps around gateways: product info, token creation, lookups by token
 * or gateway id, and binding. Only getGwDevByGwId takes a listener for its result; the other
 * methods return nothing.
 */
package com.tuya.smart.android.device.model;

import com.tuya.smart.android.device.api.response.GwDevResp;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;

public interface IECBindModel {

    void getDeviceInfo(String productKey, String gwId);

    void queryGwDevById(ArrayList<String> gwIds, String token);

    void getGwActiveToken();

    void bindGWByGwIds(ArrayList<String> gwIds, String token);

    void getGWListByToken(String token);

    @Deprecated
    void getDevListByToken(String token);

    void getGwDevByGwId(String gwId, Business.ResultListener<ArrayList<GwDevResp>> resultListener);
}
