/*
 * Wraps the GwBusiness network calls used to pair and bind gateways, and reports each outcome
 * through BaseModel's resultSuccess and resultError. Each outcome carries one of the WHAT_ codes,
 * paired as failure and success per request. Device info looked up by product key is cached in
 * preferences as a JSON array, so later lookups for a known key skip the network. getGwDevByGwId
 * is the exception: it hands the caller's own listener straight to GwBusiness instead of using a
 * code. onDestroy forwards to GwBusiness so that its pending work is released with this model.
 */
package com.tuya.smart.security.device.model;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.api.response.ConfigDevResp;
import com.tuya.smart.android.device.api.response.ConfigErrorRespBean;
import com.tuya.smart.android.device.api.response.GwDevResp;
import com.tuya.smart.android.device.bean.ActiveTokenBean;
import com.tuya.smart.android.device.bean.DeviceInfoBean;
import com.tuya.smart.android.device.bean.GWDevInfoWrapper;
import com.tuya.smart.android.device.bean.GwBindResultBean;
import com.tuya.smart.android.device.business.GwBusiness;
import com.tuya.smart.android.device.model.IECBindModel;
import com.tuya.smart.android.device.utils.PreferencesUtil;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.Map;

public class ECBindModel extends BaseModel implements IECBindModel {
    /**
     * Owned by this model and destroyed in onDestroy. Every request below except getGwDevByGwId
     * reports back through the handler codes.
     */
    private GwBusiness mGwBusiness = new GwBusiness();
    public static final int WHAT_CONFIG_GW_FAILURE = 0;//网关通配配网,通过token获取设备网关设备信息
    public static final int WHAT_CONFIG_GW_SUCCESS = 1;

    public static final int WHAT_CONFIG_GET_GW_INFO_FAILURE = 2;//根据productKey获取网关设备信息
    public static final int WHAT_CONFIG_GET_GW_INFO_SUCCESS = 3;
    public static final int WHAT_GET_GW_TOKEN_SUCCESS = 4;//获取配网Token
    public static final int WHAT_GET_GW_TOKEN_FAILURE = 5;
    public static final int WHAT_BIND_GW_BY_GWIDS_FAILURE = 6;//根据网关Id绑定网关
    public static final int WHAT_BIND_GW_BY_GWIDS_SUCCESS = 7;

    public static final int WHAT_GET_GW_LIST_BY_TOKEN_FAILURE = 8;//根据Token获取网关列表(新)
    public static final int WHAT_GET_GW_LIST_BY_TOKEN_SUCCESS = 9;
    /**
     * Sent as a second message after WHAT_GET_GW_LIST_BY_TOKEN_SUCCESS, and only when the server
     * listed devices that failed.
     */
    public static final int WHAT_GET_GW_LIST_BY_TOKEN_ERROR_LIST = 18;

    /**
     * Private because they are used only by the deprecated getDevListByToken.
     */
    private static final int WHAT_GET_DEV_LIST_BY_TOKEN_FAILURE = 16;//根据Token获取网关列表（旧）
    private static final int WHAT_GET_DEV_LIST_BY_TOKEN_SUCCESS = 17;


    /**
     * Preferences key holding a JSON array of every DeviceInfoBean fetched so far.
     */
    public static final String PRODUCTKEY_DEVICE_INFO_CACHE = "productkey_device_info_cache";

    public ECBindModel(Context context, SafeHandler handler) {
        super(context, handler);
    }

    @Override
    public void onDestroy() {
        mGwBusiness.onDestroy();
    }

    @Override
    public void getDeviceInfo(final String productKey, final String gwId) {
        final ArrayList<String> gwProductKeys = new ArrayList<>();
        gwProductKeys.add(productKey);
        // On a cache hit the success code is sent at once, before this method returns, and no
        // request is made.
        DeviceInfoBean deviceInfoBean = getDeviceInfoBean(productKey, readDeviceInfoCache());
        if (deviceInfoBean != null) {
            GWDevInfoWrapper wrapper = new GWDevInfoWrapper();
            wrapper.setGwId(gwId);
            wrapper.setDeviceInfoBean(deviceInfoBean);
            resultSuccess(WHAT_CONFIG_GET_GW_INFO_SUCCESS, wrapper);
            return;
        }
        // On a miss the server is asked about this one product key only.
        mGwBusiness.getDeviceInfo(gwProductKeys, new Business.ResultListener<Map<String, DeviceInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Map<String, DeviceInfoBean> bizResult, String apiName) {
                resultError(WHAT_CONFIG_GET_GW_INFO_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Map<String, DeviceInfoBean> bizResult, String apiName) {
                // The server map may lack the requested key. In that case the failure code is sent
                // with whatever error code and message the response holds.
                DeviceInfoBean deviceInfoBean = bizResult.get(productKey);
                if (null != deviceInfoBean) {

                    // The cache is read again, so entries another lookup wrote while this one was
                    // out stay. The whole cache, old entries plus this one, is written back as a
                    // single JSON array.
                    ArrayList<DeviceInfoBean> cache = readDeviceInfoCache();
                    cache.add(deviceInfoBean);
                    String productKeys = JSONObject.toJSONString(cache);
                    PreferencesUtil.set(PRODUCTKEY_DEVICE_INFO_CACHE, productKeys);
                    GWDevInfoWrapper wrapper = new GWDevInfoWrapper();
                    wrapper.setGwId(gwId);
                    wrapper.setDeviceInfoBean(deviceInfoBean);
                    resultSuccess(WHAT_CONFIG_GET_GW_INFO_SUCCESS, wrapper);
                } else {
                    resultError(WHAT_CONFIG_GET_GW_INFO_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }


    /**
     * An absent or empty cache reads as an empty list, so the first lookup always goes to the
     * network.
     */
    private ArrayList<DeviceInfoBean> readDeviceInfoCache() {
        String gwProductKeyCache = PreferencesUtil.getString(PRODUCTKEY_DEVICE_INFO_CACHE);
        if (!TextUtils.isEmpty(gwProductKeyCache)) {
            return (ArrayList<DeviceInfoBean>) JSONObject.parseArray(gwProductKeyCache, DeviceInfoBean.class);
        }
        return new ArrayList<>();
    }

    /**
     * Linear search that compares productKey with each bean's getId and returns the first match,
     * or null. productKey must be non-null because equals is called on it. If a key is cached
     * twice, the first entry wins.
     */
    private DeviceInfoBean getDeviceInfoBean(String
                                                     productKey, ArrayList<DeviceInfoBean> deviceInfoList) {
        for (DeviceInfoBean deviceInfo : deviceInfoList) {
            if (productKey.equals(deviceInfo.getId())) {
                return deviceInfo;
            }
        }
        return null;
    }

    @Override
    public void queryGwDevById(ArrayList<String> gwIds, String token) {
        L.d("ECBindModel", "queryGwDevById");
        mGwBusiness.viewGWInformation(gwIds, token, new Business.ResultListener<ArrayList<GwDevResp>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GwDevResp> bizResult, String apiName) {
                resultError(WHAT_CONFIG_GW_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GwDevResp> bizResult, String apiName) {
                // Each gateway is stamped with the server time of this response as its cache time.
                for (GwDevResp gwDevResp : bizResult) {
                    gwDevResp.setUpdateCacheTime(bizResponse.getT());
                }
                resultSuccess(WHAT_CONFIG_GW_SUCCESS, bizResult);
            }
        });
    }

    @Override
    public void getGwActiveToken() {
        mGwBusiness.getGWConfigToken(new Business.ResultListener<ActiveTokenBean>() {
            @Override
            public void onSuccess(BusinessResponse bizResponse, ActiveTokenBean result, String apiName) {
                resultSuccess(WHAT_GET_GW_TOKEN_SUCCESS, result);
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, ActiveTokenBean result, String apiName) {
                resultError(WHAT_GET_GW_TOKEN_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());

            }
        });
    }

    @Override
    public void bindGWByGwIds(final ArrayList<String> gwIds, String token) {
        mGwBusiness.bindGWByGwIds(gwIds, token, new Business.ResultListener<ArrayList<GwBindResultBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GwBindResultBean> result, String apiName) {
                resultError(WHAT_BIND_GW_BY_GWIDS_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GwBindResultBean> failureList, String apiName) {
                // The server returns only the gateways that failed, so a null list means every
                // requested id was bound.
                if (failureList == null) {
                    failureList = new ArrayList<GwBindResultBean>();
                }
                ArrayList<String> successList = new ArrayList<String>();
                // Success is derived as requested ids absent from the failure list. For example,
                // gwIds [a, b, c] with failures [b] yields [a, c]. The original request order is
                // kept.
                for (String gwId : gwIds) {
                    boolean isSuccess = true;
                    for (GwBindResultBean gwBindResultBean : failureList) {
                        if (gwBindResultBean.getGwId().equals(gwId)) {//如果失败的列表中有,则为失败的
                            isSuccess = false;
                            break;
                        }
                    }
                    if (isSuccess) {
                        successList.add(gwId);
                    }
                }
                resultSuccess(WHAT_BIND_GW_BY_GWIDS_SUCCESS, successList);
            }
        });
    }

    @Override
    public void getGWListByToken(String token) {
        mGwBusiness.getDevsByToken2(token, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp
                    result, String apiName) {
                resultError(WHAT_GET_GW_LIST_BY_TOKEN_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp result, String apiName) {
                // A null success list becomes an empty one, so the success code is always sent
                // even when nothing paired.
                ArrayList<GwDevResp> gwDevRespList = null;
                if (result.getSuccessDevices() == null) {
                    gwDevRespList = new ArrayList<GwDevResp>();
                } else {
                    gwDevRespList = result.getSuccessDevices();
                }
                for (GwDevResp gwDevResp : gwDevRespList) {
                    // The server id is copied into gwId so that callers can read it the same way
                    // as results from the other queries.
                    gwDevResp.setGwId(gwDevResp.getId());
                    gwDevResp.setUpdateCacheTime(bizResponse.getT());
                }
                // The success list goes out first. Error devices follow as a separate message, so
                // one call can produce two messages.
                resultSuccess(WHAT_GET_GW_LIST_BY_TOKEN_SUCCESS, gwDevRespList);
                ArrayList<ConfigErrorRespBean> configErrorRespBeans = result.getErrorDevices();
                if (configErrorRespBeans != null && configErrorRespBeans.size() > 0) {
                    resultSuccess(WHAT_GET_GW_LIST_BY_TOKEN_ERROR_LIST, result.getErrorDevices());
                }
            }
        });
    }

    @Override
    @Deprecated
    public void getDevListByToken(String token) {
        // Older token endpoint. A null result is replaced with an empty list before being stamped
        // and sent.
        mGwBusiness.getDevsByToken(token, new Business.ResultListener<ArrayList<GwDevResp>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GwDevResp> result, String apiName) {
                resultError(WHAT_GET_DEV_LIST_BY_TOKEN_FAILURE, bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GwDevResp> result, String apiName) {
                if (result == null) {
                    result = new ArrayList<GwDevResp>();
                }
                for (GwDevResp gwDevResp : result) {
                    gwDevResp.setUpdateCacheTime(bizResponse.getT());
                }
                resultSuccess(WHAT_GET_DEV_LIST_BY_TOKEN_SUCCESS, result);
            }
        });
    }

    /**
     * Does not use the handler: the caller's listener receives the raw GwBusiness result and must
     * handle failures itself.
     */
    @Override
    public void getGwDevByGwId(String gwId, Business.ResultListener<ArrayList<GwDevResp>> resultListener) {
        mGwBusiness.getGwDevByGwId(gwId, resultListener);
    }
}
