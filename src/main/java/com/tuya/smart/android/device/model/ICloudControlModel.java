/*
 * Contract for sending a device's dps, with its version, local key and SandO sequence state, with
 * the outcome reported through an IControlCallback. Topics can be removed singly or in bulk.
 */
package com.tuya.smart.android.device.model;

import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.android.hardware.model.IControlCallback;

import java.util.Map;

public interface ICloudControlModel {

    void control(String gwId, String devId, String version, String localKey, Map<String, Object> dps, SandO sandO, IControlCallback callback);

    void remove(String topicId);

    void remove(String[] topicIdArr);

    void onDestroy();
}
