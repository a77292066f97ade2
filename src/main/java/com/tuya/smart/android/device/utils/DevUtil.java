package com.tuya.smart.android.device.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.DevWrapperBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dp checks and raw dp coding from the device's dp schema. Raw dps are hex text in the app and
 * base64 text on the way to and from the device.
 */
public class DevUtil {

    public static boolean checkSendCommond(String gwId, String devId, Map<String, Object> dps) {
        return check(gwId, devId, dps, "ro");
    }

    public static boolean checkReceiveCommond(String gwId, String devId, Map<String, Object> dps) {
        return check(gwId, devId, dps, "wr");
    }

    public static void decodeRaw(String gwId, String devId, Map<String, Object> dps) {
        Map<String, JSONObject> schema = getSchema(gwId, devId);
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            if (isRaw(schema, entry)) {
                entry.setValue(HexUtil.bytesToHexString(Base64.decodeBase64(((String) entry.getValue()).getBytes())));
            }
        }
    }

    /**
     * @return the command with its raw dps base64 coded; the command itself when it has none
     */
    public static String encodeRaw(String gwId, String devId, String command, Map<String, Object> dps) {
        Map<String, JSONObject> schema = getSchema(gwId, devId);
        Map<String, Object> encoded = new LinkedHashMap<>(dps);
        boolean hasRaw = false;
        for (Map.Entry<String, Object> entry : encoded.entrySet()) {
            if (isRaw(schema, entry)) {
                entry.setValue(new String(Base64.encodeBase64(HexUtil.hexStringToBytes((String) entry.getValue()))));
                hasRaw = true;
            }
        }
        return hasRaw ? JSONObject.toJSONString(encoded) : command;
    }

    /**
     * Every dp must be in the schema, not of the refused mode, with a value of its type. A device
     * not cached has no schema to check against.
     */
    private static boolean check(String gwId, String devId, Map<String, Object> dps, String refusedMode) {
        Map<String, JSONObject> schema = getSchema(gwId, devId);
        if (schema == null) {
            return true;
        }
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            JSONObject dp = schema.get(entry.getKey());
            if (dp == null || refusedMode.equals(dp.getString("mode")) || !isType(dp.getString("type"), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isType(String type, Object value) {
        switch (type) {
            case "bool":
                return value instanceof Boolean;
            case "value":
                return value instanceof Integer || value instanceof Long;
            case "raw":
                return value instanceof String && ((String) value).matches("([0-9a-fA-F]{2})*");
            default:
                return value instanceof String;
        }
    }

    private static boolean isRaw(Map<String, JSONObject> schema, Map.Entry<String, Object> entry) {
        JSONObject dp = schema == null ? null : schema.get(entry.getKey());
        return dp != null && "raw".equals(dp.getString("type")) && entry.getValue() instanceof String;
    }

    private static Map<String, JSONObject> getSchema(String gwId, String devId) {
        DevWrapperBean dev = TuyaSmartDevice.getInstance().getDev(gwId, devId);
        if (dev == null || dev.getDeviceBean().getSchema() == null) {
            return null;
        }
        Map<String, JSONObject> schema = new HashMap<>();
        JSONArray dps = JSONArray.parseArray(dev.getDeviceBean().getSchema());
        for (int i = 0; i < dps.size(); i++) {
            schema.put(dps.getJSONObject(i).getString("id"), dps.getJSONObject(i));
        }
        return schema;
    }
}
