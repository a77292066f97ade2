/*
 * Wraps gateway, pairing-token and product-info actions as asynchronous cloud requests through the
 * Business base. Each method names an action, builds its post data and states the type its result
 * maps to. Where that result is a generic list or map, an anonymous TypeReference keeps the
 * element types. gwLocationUpdate and logToServer pass no listener, so the caller gets no result
 * from them.
 */
package com.tuya.smart.android.device.business;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.device.api.response.ConfigDevResp;
import com.tuya.smart.android.device.api.response.GwDevResp;
import com.tuya.smart.android.device.bean.ActiveTokenBean;
import com.tuya.smart.android.device.bean.DeviceInfoBean;
import com.tuya.smart.android.device.bean.GwBindResultBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.Map;

/**
 * Cloud API actions on the home's gateways, their pairing tokens and the product catalogue.
 */
public class GwBusiness extends Business {

    /**
     * Result {"gws":[gateway with its devices], "groups":[group]}.
     */
    public void queryDevList(ResultListener<JSONObject> listener) {
        // JSONObject leaves the nested gws and groups unmapped, for the caller to read.
        asyncRequest("home.devlist", postData(), JSONObject.class, listener);
    }

    /**
     * Product key to device info, for each key asked.
     */
    public void getDeviceInfo(ArrayList<String> productKeys, ResultListener<Map<String, DeviceInfoBean>> listener) {
        asyncRequest("device.info.list", postData("productKeys", productKeys), new TypeReference<Map<String, DeviceInfoBean>>() {
        }.getType(), listener);
    }

    /**
     * Sends both the gateway ids and the token to gw.token.view, where getDevsByToken sends the
     * token alone. The result maps to the same GwDevResp list.
     */
    public void viewGWInformation(ArrayList<String> gwIds, String token, ResultListener<ArrayList<GwDevResp>> listener) {
        asyncRequest("gw.token.view", postData("gwIds", gwIds, "token", token), new TypeReference<ArrayList<GwDevResp>>() {
        }.getType(), listener);
    }

    public void getGWConfigToken(ResultListener<ActiveTokenBean> listener) {
        asyncRequest("gw.token.create", postData(), ActiveTokenBean.class, listener);
    }

    /**
     * The result lists only the gateways that failed to bind.
     */
    public void bindGWByGwIds(ArrayList<String> gwIds, String token, ResultListener<ArrayList<GwBindResultBean>> listener) {
        asyncRequest("gw.bind", postData("gwIds", gwIds, "token", token), new TypeReference<ArrayList<GwBindResultBean>>() {
        }.getType(), listener);
    }

    /**
     * Unlike getDevsByToken, this asks gw.token.devices and maps the whole result to one
     * ConfigDevResp rather than to a list.
     */
    public void getDevsByToken2(String token, ResultListener<ConfigDevResp> listener) {
        asyncRequest("gw.token.devices", postData("token", token), ConfigDevResp.class, listener);
    }

    public void getDevsByToken(String token, ResultListener<ArrayList<GwDevResp>> listener) {
        asyncRequest("gw.token.list", postData("token", token), new TypeReference<ArrayList<GwDevResp>>() {
        }.getType(), listener);
    }

    /**
     * The devices under one gateway.
     */
    public void getGwDevByGwId(String gwId, ResultListener<ArrayList<GwDevResp>> listener) {
        asyncRequest("gw.device.list", postData("gwId", gwId), new TypeReference<ArrayList<GwDevResp>>() {
        }.getType(), listener);
    }

    public void gwLocationUpdate(String gwId) {
        // Latitude and longitude are read from the SDK when this call builds the post data.
        asyncRequest("gw.location.update", postData("gwId", gwId, "lat", TuyaSdk.getLatitude(), "lon", TuyaSdk.getLongitude()), Boolean.class, null);
    }

    public void logToServer(String type, String content) {
        asyncRequest("log.record", postData("type", type, "content", content), Boolean.class, null);
    }
}
